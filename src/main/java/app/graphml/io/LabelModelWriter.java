package app.graphml.io;

import a.x.a.u.XmlWriter;
import app.nodes.NodeStyle;
import org.w3c.dom.Element;

/**
 * A label's model, its placement code, as an attribute; left out when it is the implicit one
 * (none when null), which a label without the attribute gets.
 */
public class LabelModelWriter {
	private final Byte implicit;

	public LabelModelWriter(Byte implicit) {
		this.implicit = implicit;
	}

	void write(NodeStyle label, XmlWriter w) {
		if (implicit == null || label.getPlacement() != implicit.byteValue()) {
			w.writeAttribute("placement", label.getPlacement());
		}
	}

	void read(NodeStyle label, Element e) {
		if (e.hasAttribute("placement")) {
			label.setPlacement(Byte.parseByte(e.getAttribute("placement")));
		} else if (implicit != null) {
			label.setPlacement(implicit.byteValue());
		}
	}
}
