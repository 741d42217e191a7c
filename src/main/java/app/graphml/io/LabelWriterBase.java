package app.graphml.io;

import a.x.a.input.InputContext;
import app.nodes.NodeStyle;
import java.awt.Color;
import java.awt.Font;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes a label of a label element: text, model (through the registered
 * {@link LabelModelWriter}), font and text colour values, then what the registered {@link fP}
 * reads. Labels without a font value get the default font (the label's own when null).
 */
public class LabelWriterBase {
	private final Font defaultFont;

	public LabelWriterBase(Font defaultFont) {
		this.defaultFont = defaultFont;
	}

	NodeStyle read(InputContext ctx, Element element) {
		NodeStyle label = new NodeStyle(element.getAttribute("text"));
		if (defaultFont != null) {
			label.setFont(defaultFont);
		}
		LabelModelWriter model = (LabelModelWriter) ctx.lookup(LabelModelWriter.class);
		if (model != null) {
			model.read(label, element);
		}
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			Object v = c instanceof Element ? ctx.deserialize((Element) c) : null;
			if (v instanceof Font) {
				label.setFont((Font) v);
			} else if (v instanceof Color) {
				label.setTextColor((Color) v);
			}
		}
		fP more = (fP) ctx.lookup(fP.class);
		if (more != null) {
			more.parse(label, element, ctx);
		}
		return label;
	}
}
