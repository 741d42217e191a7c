/*
 * Callback that parses a DOM node into a NodeStyle; GraphMLHandler uses it as a lookup key.
 */
package app.graphml.io;

import app.nodes.NodeStyle;
import a.x.a.input.ParseContext;

import org.w3c.dom.Node;

public interface fP {

	public abstract void parse(NodeStyle style, Node node, ParseContext context);

}
