package app.graphml.io;

import a.x.a.u.OutputContext;
import app.nodes.EdgeStyleEditor;
import java.util.List;

/**
 * Writes an edge's drawable object in the first of the given forms that can write it, else in
 * the fallback form (none when null).
 */
public class EdgeRealizerWriter {
	private final AttributeSerializer fallback;

	public EdgeRealizerWriter(AttributeSerializer fallback) {
		this.fallback = fallback;
	}

	/**
	 * False when no form writes it.
	 */
	boolean write(OutputContext ctx, EdgeStyleEditor edge, List forms) {
		AttributeSerializer form = null;
		for (int i = 0; i < forms.size() && form == null; i++) {
			if (((AttributeSerializer) forms.get(i)).canWrite(edge)) {
				form = (AttributeSerializer) forms.get(i);
			}
		}
		if (form == null && (form = fallback) == null) {
			return false;
		}
		ctx.getWriter().writeStartElement(form.getElementName(), NodeSerializerBase.NAMESPACE);
		form.write(edge, ctx);
		ctx.getWriter().writeEndElement();
		return true;
	}
}
