package app.graphml.io;

import a.x.a.input.InputContext;
import org.w3c.dom.Element;

/**
 * A key's default: read into every later node or edge (the key's kind) before its own data.
 */
public class DefaultElementHandler extends ElementHandlerBase {
	public DefaultElementHandler() {
		super("default");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		defaults(ctx, String.valueOf(owner)).add(element);
	}
}
