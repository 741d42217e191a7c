/*
 * Reads the arrow values of an element, in document order, onto an edge. The position of each
 * ArrowStyle among them decides which end of the edge it goes to.
 */
package app.graphml.io;

import a.x.a.input.InputContext;
import app.nodes.EdgeStyleEditor;
import core.geom.ArrowStyle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an edge's Arrows element: the source arrow's value, then the target arrow's.
 */
public class StyleDataSerializer extends HandlerPart {
	public StyleDataSerializer(GraphMLHandler handler) {
		super(handler);
	}

	void read(InputContext ctx, EdgeStyleEditor edge, Element element) {
		int end = 0;
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			Object v = c instanceof Element ? ctx.deserialize((Element) c) : null;
			if (v instanceof ArrowStyle) {
				// The first ArrowStyle goes to the source and every later one to the target, so
				// with three arrows the third replaces the second. Children that aren't elements
				// or don't deserialize to an ArrowStyle aren't counted.
				if (end++ == 0) {
					edge.setSourceArrow((ArrowStyle) v);
				} else {
					edge.setTargetArrow((ArrowStyle) v);
				}
			}
		}
	}
}
