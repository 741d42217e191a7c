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
			return folder == null ? null : writtenId(folder) + "::e" + ((Edge2) item).index();
		}
		if (!(item instanceof Node2)) {
			return null;
		}
		Node2 n = (Node2) item;
		Node2 parent = registry.getParentNode(n);
		if (parent == null) {
			return null;
		}
		return writtenId(parent) + "::n" + n.index();
	}

	/** The id [n] is written with: its own, else a top node's default. */
	private String writtenId(Node2 n) {
		String id = getId(n);
		return id != null ? id : "n" + n.index();
	}
}
