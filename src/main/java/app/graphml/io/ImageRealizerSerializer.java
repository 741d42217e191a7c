package app.graphml.io;

import app.nodes.RectangularNodeRealizer;

/**
 * Writes and reads RectangularNodeRealizer realizers as ImageNode elements.
 */
public class ImageRealizerSerializer extends KindSerializer {
	public ImageRealizerSerializer() {
		super("ImageNode", RectangularNodeRealizer.class);
	}
}
