package app.graphml.io;

import a.x.a.input.InputContext;
import org.w3c.dom.Element;

/**
 * A description: kept as the read's "description" property.
 */
public class DescriptionElementHandler extends ElementHandlerBase {
	public DescriptionElementHandler() {
		super("desc");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		ctx.setProperty("description", element.getTextContent());
	}
}
