/*
 * Reads the extra children of a GroupNode element into a group realizer: a State element sets auto
 * resize and minimum size, and another element that deserializes to an Insets2 sets the padding.
 */
package app.graphml.io;

import a.x.a.input.InputContext;
import app.treeview.GroupNodeRealizer;
import core.geom.Insets2;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads what a group realizer has beyond a node's parts: its State element and its padding.
 */
public class GroupNodeWriter extends HandlerPart {
	public GroupNodeWriter(GraphMLHandler handler) {
		super(handler);
	}

	void read(InputContext ctx, GroupNodeRealizer g, Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Text and comment nodes between the elements are skipped.
			if (!(c instanceof Element)) {
				continue;
			}
			Element e = (Element) c;
			if ("State".equals(e.getLocalName())) {
				g.setAutoResize(Boolean.parseBoolean(e.getAttribute("autoResize")));
				// A missing minWidth or minHeight throws NumberFormatException, while a missing
				// autoResize reads as false.
				g.setMinWidth(Double.parseDouble(e.getAttribute("minWidth")));
				g.setMinHeight(Double.parseDouble(e.getAttribute("minHeight")));
			} else {
				// Elements giving anything other than padding are left unused.
				Object v = ctx.deserialize(e);
				if (v instanceof Insets2) {
					g.setInsets((Insets2) v);
				}
			}
		}
	}
}
