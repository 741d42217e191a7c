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
 * when the graph has a hierarchy ({@link NodePainterRegistry}), or into the node's inner graph when
 * it is marked a folder's; with one, a group's members and a folder's inner graph are written so,
 * nested in the node.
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
		Node2 holder = item instanceof Node2 ? (Node2) item : null;
		Graph2 g = holder == null ? (Graph2) item : registry.isFolderNode(holder) ? holder.getChildGraph() : null;
		w.writeStartElement("graph", AbstractGraphMLHandler.NS).writeTextAttribute("id", holder == null ? "G" : ctx.idOf(holder) + ":").writeTextAttribute("edgedefault", "directed");
		if (holder != null && g != null) {
			w.writeTextAttribute("folder", "true");
		}
		for (NodeCursor c = holder != null ? registry.getChildren(holder).cursor() : registry != null ? registry.getTopNodes(g).cursor() : g.nodes(); c.ok(); c.advance()) {
			ctx.write("node", c.current());
		}
		if (g == null) {
			w.writeEndElement();
			return true;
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
