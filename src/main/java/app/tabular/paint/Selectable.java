package app.tabular.paint;

/**
 * A part of a table that can be selected.
 */
interface Selectable {
  boolean isSelected();

  void setSelected(boolean sel);
}
