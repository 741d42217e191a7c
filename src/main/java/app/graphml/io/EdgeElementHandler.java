/*
 * Reads a GraphML edge element as a new edge in its source node's graph, then its key defaults and
 * data; writes the edge element with its id, source and target ids, and its data inside.
 */
package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import a.x.a.u.OutputContext;
import app.graph.Edge2;
import app.graph.Node2;
import org.w3c.dom.Element;

/**
 * An edge between two nodes read before it, then its data.
 */
public class EdgeElementHandler extends ElementHandlerBase {
	public EdgeElementHandler() {
		super("edge");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		// Ids resolve only to nodes read earlier, so an edge that comes before either of its nodes
		// throws.
		Object s = ctx.getById(element.getAttribute("source"));
		Object t = ctx.getById(element.getAttribute("target"));
		if (!(s instanceof Node2) || !(t instanceof Node2)) {
			throw new ParseException("edge " + element.getAttribute("id") + " joins an unknown node");
		}
		// The edge goes into the source node's graph, not the context's graph.
		readItem(ctx, element, "edge", ((Node2) s).getGraph().createEdge((Node2) s, (Node2) t));
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		Edge2 e = (Edge2) item;
		ctx.getWriter().writeStartElement("edge", AbstractGraphMLHandler.NS).writeTextAttribute("id", ctx.idOf(e))
				.writeTextAttribute("source", ctx.idOf(e.getSource())).writeTextAttribute("target", ctx.idOf(e.getTarget()));
		ctx.write("data", e);
		ctx.getWriter().writeEndElement();
		return true;
	}
}
