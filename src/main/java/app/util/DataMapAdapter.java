/*
 * Base for partial data maps: every getter and setter throws UnsupportedOperationException, and a
 * subclass overrides just the typed accessors it serves, as ArrayDataMap does for its int or
 * boolean array.
 */
package app.util;

import app.graph.DataMap;

/**
 * A data map whose every access is unsupported; subclasses override the accesses they serve.
 */
public abstract class DataMapAdapter implements DataMap {
  protected DataMapAdapter() {
  }

  public Object get(Object key) {
    throw new UnsupportedOperationException();
  }

  public void set(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  /**
   * put only forwards to set, so a subclass that overrides set gets put as well.
   */
  public void put(Object key, Object value) {
    set(key, value);
  }

  public int getInt(Object key) {
    throw new UnsupportedOperationException();
  }

  public void setInt(Object key, int value) {
    throw new UnsupportedOperationException();
  }

  public double getDouble(Object key) {
    throw new UnsupportedOperationException();
  }

  public void setDouble(Object key, double value) {
    throw new UnsupportedOperationException();
  }

  public boolean getBool(Object key) {
    throw new UnsupportedOperationException();
  }

  public void setBool(Object key, boolean value) {
    throw new UnsupportedOperationException();
  }
}
