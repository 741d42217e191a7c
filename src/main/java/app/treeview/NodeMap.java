package app.treeview;

// maps each node to its parent node
class NodeMap extends app.util.MapAdapter {
	private final NodePainterRegistry registry;
	
	NodeMap(NodePainterRegistry registry) {
		this.registry = registry;
	}
  
	/**
	 * Asks the registry on every call; no entries are stored. The key must be a Node2.
	 */
	public Object get(Object key) {
		return registry.getParentNode((app.graph.Node2)key);
	}
}
