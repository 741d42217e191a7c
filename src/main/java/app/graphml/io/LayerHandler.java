package app.graphml.io;

import a.x.a.GraphMLContext;
import a.x.a.GraphMLEvents;
import app.nodes.Canvas;

/**
 * After a canvas is read, brings its views up to date.
 */
public class LayerHandler extends HandlerPart implements GraphMLEvents.Listener {
	public LayerHandler(GraphMLHandler handler) {
		super(handler);
	}

	public void onEvent(GraphMLContext context, String type, Object item) {
		if ("end".equals(type) && item instanceof Canvas) {
			((Canvas) item).updateViews();
		}
	}
}
