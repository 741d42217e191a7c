package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import a.x.a.input.ParseException;
import org.w3c.dom.Element;

/**
 * Takes every element no other handler read: skipped when unknown realizers are ignored, an
 * error otherwise.
 */
public class FallbackWriter extends HandlerPart implements InputHandler {
	static final String IGNORE_UNKNOWN = "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS";

	public FallbackWriter(GraphMLHandler handler) {
		super(handler);
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		if (!ctx.isSet(IGNORE_UNKNOWN)) {
			throw new ParseException("no reader for " + element.getLocalName() + " in " + element.getNamespaceURI());
		}
		return true;
	}
}
