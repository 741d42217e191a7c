package app.graphml.io;

import app.nodes.ShapeNodeRealizer;

/**
 * Writes and reads ShapeNodeRealizer realizers as ShapeRealizer elements.
 */
public class ShapeRealizerSerializer extends KindSerializer {
	public ShapeRealizerSerializer() {
		super("ShapeRealizer", ShapeNodeRealizer.class);
	}
}
