package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import org.w3c.dom.Element;

/**
 * A locator points at content in another document, which is not read: skipped when resource
 * errors are ignored, an error otherwise.
 */
public class LocatorElementHandler extends ElementHandlerBase {
	static final String IGNORE_RESOURCE_ERRORS = "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS";

	public LocatorElementHandler() {
		super("locator");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		if (!ctx.isSet(IGNORE_RESOURCE_ERRORS)) {
			throw new ParseException("external content not read: " + element.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
		}
	}
}
