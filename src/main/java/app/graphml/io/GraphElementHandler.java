package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import a.x.a.u.XmlWriter;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * A graph: its nodes, then its edges (in the order an {@link EdgeGroupHandler} gives, when one is
 * registered). A graph nested in a node is read into the same graph.
 */
public class GraphElementHandler extends ElementHandlerBase {
	public GraphElementHandler() {
		super("graph");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		ctx.readChildren(element, graph(ctx));
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		Graph2 g = (Graph2) item;
		XmlWriter w = ctx.getWriter();
		w.writeStartElement("graph", AbstractGraphMLHandler.NS).writeTextAttribute("id", "G").writeTextAttribute("edgedefault", "directed");
		for (NodeCursor c = g.nodes(); c.ok(); c.advance()) {
			ctx.write("node", c.current());
		}
		EdgeGroupHandler groups = (EdgeGroupHandler) ctx.lookup(EdgeGroupHandler.class);
		List edges = new ArrayList();
		for (EdgeCursor c = g.edges(); c.ok(); c.advance()) {
			edges.add(c.current());
		}
		if (groups != null) {
			groups.order(edges);
		}
		for (int i = 0; i < edges.size(); i++) {
			ctx.write("edge", edges.get(i));
		}
		w.writeEndElement();
		return true;
	}
}
