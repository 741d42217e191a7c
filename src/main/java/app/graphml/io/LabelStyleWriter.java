package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import app.nodes.EdgeStyleEditor;
import app.nodes.NodeStyle;
import org.w3c.dom.Element;

/**
 * Reads a label element of an edge realizer into a new label of the edge.
 */
public class LabelStyleWriter extends HandlerPart implements InputHandler {
	public LabelStyleWriter(GraphMLHandler handler) {
		super(handler);
	}

	public boolean read(InputContext ctx, Element element, Object owner) {
		if (!(owner instanceof EdgeStyleEditor)) {
			return false;
		}
		Object label = ctx.deserialize(element);
		if (label instanceof NodeStyle) {
			((EdgeStyleEditor) owner).addLabel((NodeStyle) label);
		}
		return label instanceof NodeStyle;
	}
}
