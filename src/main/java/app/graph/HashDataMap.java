/*
 * Stores per-key values in a HashMap; the typed getters turn a missing key into 0, 0.0 or false,
 * and the typed setters box values so get returns them as Integer, Double or Boolean.
 */
package app.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * A node or edge map kept in a hash table.
 */
public class HashDataMap implements ValueMap {
  private final Map values = new HashMap();
  final Graph2 owner;

  public HashDataMap() {
    this(null);
  }

  HashDataMap(Graph2 owner) {
    this.owner = owner;
  }

  public Object get(Object key) {
    return values.get(key);
  }

  public void set(Object key, Object value) {
    values.put(key, value);
  }

  public void put(Object key, Object value) {
    set(key, value);
  }

  public int getInt(Object key) {
    Object v = values.get(key);
    // A Number stored through set is narrowed, so a Double 2.7 reads as 2; a value that is not a
    // Number throws ClassCastException.
    return v == null ? 0 : ((Number) v).intValue();
  }

  public void setInt(Object key, int value) {
    values.put(key, Integer.valueOf(value));
  }

  public double getDouble(Object key) {
    Object v = values.get(key);
    return v == null ? 0.0 : ((Number) v).doubleValue();
  }

  public void setDouble(Object key, double value) {
    values.put(key, Double.valueOf(value));
  }

  public boolean getBool(Object key) {
    Object v = values.get(key);
    return v != null && ((Boolean) v).booleanValue();
  }

  public void setBool(Object key, boolean value) {
    values.put(key, Boolean.valueOf(value));
  }

  /**
   * Graph2.dispose calls this after taking the map out of its registry.
   */
  public void clear() {
    values.clear();
  }
}
