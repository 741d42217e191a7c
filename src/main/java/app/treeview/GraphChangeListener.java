package app.treeview;

/**
 * Told of hierarchy changes.
 */
public interface GraphChangeListener {
  void handleChange(GraphChangeEvent evt);
}
