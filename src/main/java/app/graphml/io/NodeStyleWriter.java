package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import app.graph.Node2;
import org.w3c.dom.Element;

/**
 * Reads a node realizer element of a node's data through the registered {@link NodeStyleHandler}.
 */
public class NodeStyleWriter extends HandlerPart implements InputHandler {
	public NodeStyleWriter(GraphMLHandler handler) {
		super(handler);
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		NodeStyleHandler nodes = (NodeStyleHandler) ctx.lookup(NodeStyleHandler.class);
		return owner instanceof Node2 && nodes != null && nodes.read(ctx, (Node2) owner, element);
	}
}
