package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import a.x.a.u.SerializationException;

/**
 * Takes the graphics data no other handler wrote: left empty when unknown realizers are ignored,
 * an error otherwise.
 */
public class DefaultReader extends HandlerPart implements OutputHandler {
	static final String IGNORE_UNKNOWN = "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS";

	public DefaultReader(GraphMLHandler handler) {
		super(handler);
	}

	public boolean write(OutputContext ctx, String kind, Object item) {
		if (!kind.endsWith("graphics")) {
			return false;
		}
		if (!ctx.isSet(IGNORE_UNKNOWN)) {
			throw new SerializationException("no writer for the " + kind + " of " + item);
		}
		return true;
	}
}
