package app.treeview;

/**
 * Marker type of the package-level TreeModelDispatcher constructor; no instance is needed.
 */
final class DispatcherAccess {
  private DispatcherAccess() {
  }
}
