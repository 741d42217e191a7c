package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import app.graph.Node2;
import java.util.List;
import org.w3c.dom.Element;

/**
 * An endpoint of a hyperedge: its node, added to the hyperedge's list.
 */
public class EndpointElementHandler extends ElementHandlerBase {
	public EndpointElementHandler() {
		super("endpoint");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		Object n = ctx.getById(element.getAttribute("node"));
		if (!(n instanceof Node2)) {
			throw new ParseException("endpoint of an unknown node " + element.getAttribute("node"));
		}
		((List) owner).add(n);
	}
}
