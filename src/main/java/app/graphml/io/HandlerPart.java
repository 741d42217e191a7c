package app.graphml.io;

/**
 * A part of a GraphML handler's set-up that keeps the handler it belongs to.
 */
abstract class HandlerPart {
	protected final GraphMLHandler handler;

	HandlerPart(GraphMLHandler handler) {
		this.handler = handler;
	}
}
