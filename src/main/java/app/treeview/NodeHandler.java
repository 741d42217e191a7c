package app.treeview;

/**
 * Handles the input on a group node.
 */
public interface NodeHandler {
}
