/*
 * Wraps a caller's int or boolean array as a map keyed by node or edge, reading and writing the
 * array slot at the key's index. Exactly one of the two arrays is set, and the accessors of the
 * other type throw UnsupportedOperationException.
 */
package app.util;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeMap;
import app.graph.Node2;

/**
 * A node or edge map over an int or boolean array indexed by node or edge index.
 */
class ArrayDataMap extends DataMapAdapter implements ChainMap, EdgeMap {
  private final int[] ints;
  private final boolean[] bools;

  ArrayDataMap(int[] ints) {
    this.ints = ints;
    this.bools = null;
  }

  ArrayDataMap(boolean[] bools) {
    this.ints = null;
    this.bools = bools;
  }

  /**
   * Any key that is not a Node2 is cast to Edge2, so other keys fail with ClassCastException. An
   * index past the array's end throws ArrayIndexOutOfBoundsException.
   */
  private static int indexOf(Object key) {
    return key instanceof Node2 ? ((Node2) key).index() : ((Edge2) key).index();
  }

  public int getInt(Object key) {
    if (ints == null) {
      throw new UnsupportedOperationException();
    }
    return ints[indexOf(key)];
  }

  public void setInt(Object key, int value) {
    if (ints == null) {
      throw new UnsupportedOperationException();
    }
    ints[indexOf(key)] = value;
  }

  public boolean getBool(Object key) {
    if (bools == null) {
      throw new UnsupportedOperationException();
    }
    return bools[indexOf(key)];
  }

  public void setBool(Object key, boolean value) {
    if (bools == null) {
      throw new UnsupportedOperationException();
    }
    bools[indexOf(key)] = value;
  }

  public Object get(Object key) {
    return ints != null ? (Object) Integer.valueOf(getInt(key)) : (Object) Boolean.valueOf(getBool(key));
  }
}
