package app.treeview;

/**
 * The input handler group nodes get by default.
 */
class DefaultNodeHandler implements NodeHandler {
}
