/*
 * Answers only the "nodegraphics" kind by serializing the node's realizer through the context.
 */
package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import app.graph.Node2;
import app.nodes.Canvas;

/**
 * Writes a canvas node's realizer as its "nodegraphics" data.
 */
public class PropertyReader extends HandlerPart implements OutputHandler {
	public PropertyReader(GraphMLHandler handler) {
		super(handler);
	}

	public boolean write(OutputContext ctx, String kind, Object item) {
		// The item must be a Node2 whose graph is a Canvas; the result is whatever ctx.serialize
		// reports.
		return "nodegraphics".equals(kind) && ctx.serialize(((Canvas) ((Node2) item).getGraph()).getNodeObject((Node2) item));
	}
}
