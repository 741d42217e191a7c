package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.StyleHandler;
import app.graph.Node2;

/**
 * For a canvas with a hierarchy: a read node keeps the realizer the canvas gave it.
 */
public class EmptyStyleWriter implements StyleHandler {
	public void nodeCreated(InputContext ctx, Node2 node) {
	}
}
