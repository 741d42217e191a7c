package app.layout;

import app.graph.DataMap;

/**
 * The label map during a run that pads the graph with border boxes: it reads and writes through to
 * the label map, so the boxes, which are not in it, read as having no labels.
 */
class BorderLabelMap implements DataMap {
  private final LayoutSettings settings;
  private final DataMap labels;

  BorderLabelMap(LayoutSettings settings, DataMap labels) {
    this.settings = settings;
    this.labels = labels;
  }

  public Object get(Object key) {
    return labels.get(key);
  }

  public void set(Object key, Object value) {
    labels.set(key, value);
  }

  public void put(Object key, Object value) {
    labels.put(key, value);
  }

  public int getInt(Object key) {
    return labels.getInt(key);
  }

  public void setInt(Object key, int value) {
    labels.setInt(key, value);
  }

  public double getDouble(Object key) {
    return labels.getDouble(key);
  }

  public void setDouble(Object key, double value) {
    labels.setDouble(key, value);
  }

  public boolean getBool(Object key) {
    return labels.getBool(key);
  }

  public void setBool(Object key, boolean value) {
    labels.setBool(key, value);
  }
}
