package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Makes a node's realizer of the kind the element names (by the handler's element serializers),
 * reads it and gives it to the node.
 */
public class NodeStyleHandler extends HandlerPart {
	public NodeStyleHandler(GraphMLHandler handler) {
		super(handler);
	}

	/**
	 * False when no serializer has the element's name.
	 */
	boolean read(InputContext ctx, Node2 node, Element element) {
		List writers = GraphMLHandler.getWriters(handler);
		for (int i = 0; i < writers.size(); i++) {
			ElementSerializer es = (ElementSerializer) writers.get(i);
			if (es.getElementName().equals(element.getLocalName()) && es.getNamespaceURI().equals(element.getNamespaceURI())) {
				GraphObject go;
				try {
					go = (GraphObject) es.getRealizerClass().getConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new ParseException("cannot make a " + es.getRealizerClass().getName());
				}
				es.parse(go, element, ctx);
				((Canvas) node.getGraph()).setNodeObject(node, go);
				return true;
			}
		}
		return false;
	}
}
