/*
 * A Geometry element in a node's data is deserialized through the context. When it yields a
 * rectangle, its place and size are copied onto the realizer the node already has on its Canvas.
 */
package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import java.awt.geom.Rectangle2D;
import org.w3c.dom.Element;

/**
 * Reads a bare box (a Geometry value) in a node's data onto the node's current realizer.
 */
public class ShapeStyleWriter extends HandlerPart implements InputHandler {
	public ShapeStyleWriter(GraphMLHandler handler) {
		super(handler);
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		// Anything other than a node owner or a Geometry element is declined, so other input
		// handlers may take it.
		if (!(owner instanceof Node2) || !"Geometry".equals(element.getLocalName())) {
			return false;
		}
		Object box = ctx.deserialize(element);
		if (box instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) box;
			GraphObject go = ((Canvas) ((Node2) owner).getGraph()).getNodeObject((Node2) owner);
			go.setLocation(r.getX(), r.getY());
			go.setSize(r.getWidth(), r.getHeight());
		}
		// True is returned for any deserialized value, even one that isn't a rectangle; then the
		// element counts as read although the node was left unchanged.
		return box != null;
	}
}
