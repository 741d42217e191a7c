package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import app.graph.Node2;
import app.nodes.Canvas;
import org.w3c.dom.Element;

/**
 * A node: made in the graph under its id, given its first style, then its data and ports.
 */
public class NodeElementHandler extends ElementHandlerBase {
	public NodeElementHandler() {
		super("node");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		Node2 n = graph(ctx).createNode();
		ctx.putId(element.getAttribute("id"), n);
		if (ctx.getStyleHandler() != null) {
			ctx.getStyleHandler().nodeCreated(ctx, n);
		}
		readItem(ctx, element, "node", n);
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		ctx.getWriter().writeStartElement("node", AbstractGraphMLHandler.NS).writeTextAttribute("id", ctx.idOf(item));
		ctx.write("data", item);
		if (ctx.getGraph() instanceof Canvas) {
			ctx.write("port", ((Canvas) ctx.getGraph()).getNodeObject((Node2) item));
		}
		ctx.getWriter().writeEndElement();
		return true;
	}
}
