package app.graphml.io;

import a.x.a.GraphMLContext;
import a.x.a.GraphMLEvents;
import app.nodes.Canvas;

/**
 * Before a canvas is written, gives each edge without a drawable object one, so every edge has
 * its graphics written.
 */
public class LayerReadHandler extends HandlerPart implements GraphMLEvents.Listener {
	public LayerReadHandler(GraphMLHandler handler) {
		super(handler);
	}

	public void onEvent(GraphMLContext context, String type, Object item) {
		if ("begin".equals(type) && item instanceof Canvas) {
			((Canvas) item).applyUpdate(((Canvas) item).edges());
		}
	}
}
