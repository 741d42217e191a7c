package app.graphml.io;

import app.nodes.NodeContext;

/**
 * Writes and reads NodeContext realizers as GenericNode elements.
 */
public class NodeRealizerSerializer extends KindSerializer {
	public NodeRealizerSerializer() {
		super("GenericNode", NodeContext.class);
	}
}
