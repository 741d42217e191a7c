/*
 * Sets a node style's fill and outline colours from the element's backgroundColor and lineColor
 * attributes.
 */
package app.graphml.io;

import a.x.a.input.ParseContext;
import app.nodes.NodeStyle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a label's background and line colours.
 */
public class ProxyNodeWriter extends HandlerPart implements fP {
	public ProxyNodeWriter(GraphMLHandler handler) {
		super(handler);
	}

	/**
	 * The node must be an Element. Each attribute is optional, and an absent one leaves that
	 * colour of the style unchanged.
	 */
	public void parse(NodeStyle style, Node node, ParseContext context) {
		Element e = (Element) node;
		if (e.hasAttribute("backgroundColor")) {
			style.setFillColor(ColorUtil.parseColor(e.getAttribute("backgroundColor")));
		}
		if (e.hasAttribute("lineColor")) {
			style.setOutlineColor(ColorUtil.parseColor(e.getAttribute("lineColor")));
		}
	}
}
