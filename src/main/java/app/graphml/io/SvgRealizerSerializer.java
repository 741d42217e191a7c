package app.graphml.io;

import app.nodes.RoundRectNodeRealizer;

/**
 * Writes and reads RoundRectNodeRealizer realizers as SVGNode elements.
 */
public class SvgRealizerSerializer extends KindSerializer {
	public SvgRealizerSerializer() {
		super("SVGNode", RoundRectNodeRealizer.class);
	}
}
