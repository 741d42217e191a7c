package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import a.x.a.u.OutputContext;
import app.graph.Node2;
import org.w3c.dom.Element;

/**
 * A data element of a declared key; its content is read into the owner. On writing, one per key
 * of the owner's kind, filled by the handlers of the key's name.
 */
public class DataElementHandler extends ElementHandlerBase {
	public DataElementHandler() {
		super("data");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		if (ctx.getById("key:" + element.getAttribute("key")) == null) {
			throw new ParseException("data of an undeclared key " + element.getAttribute("key"));
		}
		ctx.readChildren(element, owner);
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		String kind = item instanceof Node2 ? "node" : "edge";
		for (int i = 0; i < AbstractGraphMLHandler.KEYS.length; i++) {
			String[] key = AbstractGraphMLHandler.KEYS[i];
			if (key[1].equals(kind)) {
				ctx.getWriter().writeStartElement("data", AbstractGraphMLHandler.NS).writeTextAttribute("key", key[0]);
				ctx.write(key[2], item);
				ctx.getWriter().writeEndElement();
			}
		}
		return true;
	}
}
