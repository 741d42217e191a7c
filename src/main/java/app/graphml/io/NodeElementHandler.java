package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeList;
import app.nodes.Canvas;
import app.treeview.NodePainterRegistry;
import org.w3c.dom.Element;

/**
 * A node: made in the graph under its id, given its first style, then its data and ports. In a
 * graph with a hierarchy ({@link NodePainterRegistry}) a node holding a graph is a group (a folder
 * when that graph is marked so), and the node owning the graph it is read in holds it.
 */
public class NodeElementHandler extends ElementHandlerBase {
	public NodeElementHandler() {
		super("node");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		NodePainterRegistry registry = NodePainterRegistry.forGraph(graph(ctx));
		Graph2 g = registry != null && owner instanceof Node2 ? registry.childGraphOf((Node2) owner) : graph(ctx);
		Element inner = registry != null ? nestedGraph(element) : null;
		Node2 n = inner == null ? g.createNode() : "true".equals(inner.getAttribute("folder")) ? registry.createFolderNode(g) : registry.createGroupNode(g);
		if (registry != null && owner instanceof Node2 && registry.isGroupNode((Node2) owner)) {
			registry.setParentNode(new NodeList(n), (Node2) owner);
		}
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
			ctx.write("port", ((Canvas) ((Node2) item).getGraph()).getNodeObject((Node2) item));
		}
		NodePainterRegistry registry = NodePainterRegistry.forGraph((Graph2) ctx.getGraph());
		if (registry != null && !registry.isNormalNode((Node2) item)) {
			ctx.write("graph", item);
		}
		ctx.getWriter().writeEndElement();
		return true;
	}

	private static Element nestedGraph(Element element) {
		for (org.w3c.dom.Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && "graph".equals(c.getLocalName()) && AbstractGraphMLHandler.NS.equals(c.getNamespaceURI())) {
				return (Element) c;
			}
		}
		return null;
	}
}
