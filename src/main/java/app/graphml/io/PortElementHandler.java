/*
 * Reading builds one port per port element and adds it to the node's realizer. Writing emits one
 * port element per port of the realizer, in iteration order, and has the context serialize the
 * port's state inside it.
 */
package app.graphml.io;

import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.InputContext;
import a.x.a.u.OutputContext;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.FlagHolder;
import app.nodes.GraphObject;
import java.util.Iterator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ports of a canvas node, each a port element holding its state as a value.
 */
public class PortElementHandler extends ElementHandlerBase {
	public PortElementHandler() {
		super("port");
	}

	protected void readElement(InputContext ctx, Element element, Object owner) {
		// Nothing is read unless the owner is a node and the context's graph is a Canvas.
		if (owner instanceof Node2 && ctx.getGraph() instanceof Canvas) {
			FlagHolder port = new FlagHolder();
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				// Each child element is deserialized and the last FlagHolder wins; with none, a
				// fresh FlagHolder is added.
				Object v = c instanceof Element ? ctx.deserialize((Element) c) : null;
				if (v instanceof FlagHolder) {
					port = (FlagHolder) v;
				}
			}
			((Canvas) ((Node2) owner).getGraph()).getNodeObject((Node2) owner).addPort(port);
		}
	}

	protected boolean writeElement(OutputContext ctx, Object item) {
		int i = 0;
		// The counter runs alongside the iterator, so a port without a configuration name is named
		// by its position: the third port becomes "p2".
		for (Iterator it = ((GraphObject) item).iterator(); it.hasNext(); i++) {
			FlagHolder port = (FlagHolder) it.next();
			String name = port.getConfigurationName();
			ctx.getWriter().writeStartElement("port", AbstractGraphMLHandler.NS).writeTextAttribute("name", name != null ? name : "p" + i);
			ctx.serialize(port);
			ctx.getWriter().writeEndElement();
		}
		// True is returned even when the realizer has no ports and nothing was written.
		return true;
	}
}
