/*
 * For the "edgegraphics" kind, hands a canvas edge's drawable object to the context's serializers.
 */
package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import app.graph.Edge2;
import app.nodes.Canvas;

/**
 * Writes a canvas edge's drawable object as its "edgegraphics" data.
 */
public class EdgeReader extends HandlerPart implements OutputHandler {
	public EdgeReader(GraphMLHandler handler) {
		super(handler);
	}

	public boolean write(OutputContext ctx, String kind, Object item) {
		Object edge = "edgegraphics".equals(kind) ? ((Canvas) ((Edge2) item).getGraph()).getEdgeObject((Edge2) item) : null;
		// False when the edge has no drawable object or nothing serialized it, so other handlers
		// may try.
		return edge != null && ctx.serialize(edge);
	}
}
