package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import app.graph.Graph2;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Reads and writes one element of the GraphML structure, reading the elements of its name and
 * writing the items of the kind of that name.
 */
abstract class ElementHandlerBase implements InputHandler, OutputHandler {
	private final String name;

	ElementHandlerBase(String name) {
		this.name = name;
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		if (!name.equals(element.getLocalName()) || !AbstractGraphMLHandler.NS.equals(element.getNamespaceURI())) {
			return false;
		}
		readElement(ctx, element, owner);
		return true;
	}

	public boolean write(OutputContext ctx, String kind, Object item) {
		return name.equals(kind) && writeElement(ctx, item);
	}

	protected abstract void readElement(InputContext ctx, Element element, Object owner);

	/**
	 * Only read by default: nothing written.
	 */
	protected boolean writeElement(OutputContext ctx, Object item) {
		return false;
	}

	static Graph2 graph(InputContext ctx) {
		return (Graph2) ctx.getGraph();
	}

	/**
	 * The default data elements of the keys for the kind of owner.
	 */
	static List defaults(InputContext ctx, String kind) {
		List list = (List) ctx.getById("defaults:" + kind);
		if (list == null) {
			ctx.putId("defaults:" + kind, list = new ArrayList());
		}
		return list;
	}

	/**
	 * Reads the item's key defaults and then its own elements, which replace what defaults gave.
	 */
	static void readItem(InputContext ctx, Element element, String kind, Object item) {
		List list = defaults(ctx, kind);
		for (int i = 0; i < list.size(); i++) {
			ctx.readChildren((Element) list.get(i), item);
		}
		ctx.readChildren(element, item);
	}
}
