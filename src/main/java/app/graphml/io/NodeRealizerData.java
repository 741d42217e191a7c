package app.graphml.io;

import a.x.a.u.x;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.treeview.NodePainterRegistry;

/**
 * Ids of a graph with a hierarchy: a node inside a group or folder gets its parent's id, "::" and
 * its own; an edge inside a folder gets the folder's id, "::" and its own.
 */
public class NodeRealizerData implements x {
	private final NodePainterRegistry registry;

	/**
	 * The registry managing the written graph.
	 */
	public NodeRealizerData(NodePainterRegistry registry, Graph2 graph) {
		this.registry = registry;
	}

	public String getId(Object item) {
		if (item instanceof Edge2) {
			Node2 folder = registry.getAnchorNode(((Edge2) item).getGraph());
			String f = folder == null ? null : getId(folder);
			return folder == null ? null : (f != null ? f : "n" + folder.index()) + "::e" + ((Edge2) item).index();
		}
		if (!(item instanceof Node2)) {
			return null;
		}
		Node2 n = (Node2) item;
		Node2 parent = registry.getParentNode(n);
		if (parent == null) {
			return null;
		}
		String p = getId(parent);
		return (p != null ? p : "n" + parent.index()) + "::n" + n.index();
	}
}
