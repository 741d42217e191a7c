package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import org.w3c.dom.Element;

/**
 * A data key: id, kind of owner and name; its default is read with the key's kind as owner.
 */
public class KeyElementHandler extends ElementHandlerBase {
	public KeyElementHandler() {
		super("key");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		ctx.putId("key:" + element.getAttribute("id"), element.getAttribute("attr.name"));
		ctx.readChildren(element, element.getAttribute("for"));
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		String[] key = (String[]) item;
		ctx.getWriter().writeStartElement("key", AbstractGraphMLHandler.NS).writeTextAttribute("id", key[0])
				.writeTextAttribute("for", key[1]).writeTextAttribute("attr.name", key[2]).writeEndElement();
		return true;
	}
}
