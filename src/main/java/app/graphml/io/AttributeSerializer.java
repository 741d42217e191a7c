package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.XmlWriter;
import app.nodes.EdgeStyleEditor;

/**
 * An edge form, written as an element of its name holding the edge's Path (its bends), its
 * Arrows and its labels, all as values. Forms the edge object can't hold (curves) are only read,
 * as their path.
 */
public abstract class AttributeSerializer {
	private final String name;
	private final boolean writes;

	protected AttributeSerializer(String name, boolean writes) {
		this.name = name;
		this.writes = writes;
	}

	public String getElementName() {
		return name;
	}

	public boolean canWrite(EdgeStyleEditor edge) {
		return writes;
	}

	public void write(EdgeStyleEditor edge, OutputContext ctx) {
		XmlWriter w = ctx.getWriter();
		w.writeStartElement("Path", NodeSerializerBase.NAMESPACE);
		for (int i = 0; i < edge.getBends().size(); i++) {
			ctx.serialize(edge.getBends().get(i));
		}
		w.writeEndElement().writeStartElement("Arrows", NodeSerializerBase.NAMESPACE);
		ctx.serialize(edge.getSourceArrow());
		ctx.serialize(edge.getTargetArrow());
		w.writeEndElement();
		for (int i = 0; i < edge.size(); i++) {
			ctx.serialize(edge.get(i));
		}
	}
}
