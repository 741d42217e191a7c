package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.StyleHandler;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.fv;

/**
 * For a canvas without a hierarchy: a read node starts as a plain shape node, kept when its data
 * names no realizer.
 */
public class FallbackStyleWriter implements StyleHandler {
	public void nodeCreated(InputContext ctx, Node2 node) {
		((Canvas) node.getGraph()).setNodeObject(node, new fv());
	}
}
