package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import a.x.a.u.XmlWriter;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.treeview.NodePainterRegistry;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * A graph: its nodes, then its edges (in the order an {@link EdgeGroupHandler} gives, when one is
 * registered). A graph nested in a node is read into the same graph, its nodes held by that node
 * when the graph has a hierarchy ({@link NodePainterRegistry}); with one, a group's members are
 * written so, nested in the group's node.
 */
public class GraphElementHandler extends ElementHandlerBase {
	public GraphElementHandler() {
		super("graph");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		ctx.readChildren(element, owner instanceof Node2 ? owner : graph(ctx));
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		NodePainterRegistry registry = NodePainterRegistry.forGraph((Graph2) ctx.getGraph());
		XmlWriter w = ctx.getWriter();
		if (item instanceof Node2) {
			w.writeStartElement("graph", AbstractGraphMLHandler.NS).writeTextAttribute("id", ctx.idOf(item) + ":").writeTextAttribute("edgedefault", "directed");
			for (NodeCursor c = registry.getChildren((Node2) item).cursor(); c.ok(); c.advance()) {
				ctx.write("node", c.current());
			}
			w.writeEndElement();
			return true;
		}
		Graph2 g = (Graph2) item;
		w.writeStartElement("graph", AbstractGraphMLHandler.NS).writeTextAttribute("id", "G").writeTextAttribute("edgedefault", "directed");
		for (NodeCursor c = registry != null ? registry.getTopNodes(g).cursor() : g.nodes(); c.ok(); c.advance()) {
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
