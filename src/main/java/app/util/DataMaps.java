package app.util;

import app.graph.DataMap;

/**
 * Views of data maps.
 */
public final class DataMaps {
  private DataMaps() {
  }

  /**
   * A filter that takes the keys the map marks true.
   */
  public static DataMap select(final DataMap marks) {
    return new DataMapAdapter() {
      public boolean getBool(Object key) {
        return marks.getBool(key);
      }
    };
  }
}
