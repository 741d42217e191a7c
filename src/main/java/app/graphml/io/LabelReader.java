package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import a.x.a.u.XmlWriter;
import app.nodes.NodeStyle;
import java.awt.Color;

/**
 * Writes a label: a NodeLabel (owned by a node) or EdgeLabel element with its text, its model's
 * attributes (through the registered {@link LabelModelWriter}), colours, and its font, text
 * colour and model object as values.
 */
public class LabelReader extends HandlerPart implements OutputHandler {
	public LabelReader(GraphMLHandler handler) {
		super(handler);
	}

	public boolean write(OutputContext ctx, String kind, Object item) {
		if (!"label".equals(kind)) {
			return false;
		}
		NodeStyle label = (NodeStyle) item;
		XmlWriter w = ctx.getWriter();
		w.writeStartElement(label.getOwner() != null ? "NodeLabel" : "EdgeLabel", NodeSerializerBase.NAMESPACE).writeTextAttribute("text", label.getText());
		LabelModelWriter model = (LabelModelWriter) ctx.lookup(LabelModelWriter.class);
		if (model != null) {
			model.write(label, w);
		}
		color(w, "backgroundColor", label.getFillColor());
		color(w, "lineColor", label.getOutlineColor());
		ctx.serialize(label.getFont());
		ctx.serialize(label.getTextColor());
		if (label.getLabel() != null) {
			ctx.serialize(label.getLabel());
		}
		w.writeEndElement();
		return true;
	}

	private static void color(XmlWriter w, String name, Color c) {
		if (c != null) {
			ColorUtil.writeColorAttribute(w, name, c);
		}
	}
}
