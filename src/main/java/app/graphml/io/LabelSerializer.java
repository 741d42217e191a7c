package app.graphml.io;

import app.treeview.NodeRealizer;

/**
 * Writes and reads NodeRealizer realizers as LabelNode elements.
 */
public class LabelSerializer extends KindSerializer {
	public LabelSerializer() {
		super("LabelNode", NodeRealizer.class);
	}
}
