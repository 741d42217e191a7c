package app.graphml.io;

import a.x.a.input.InputContext;
import a.x.a.input.ParseContext;
import a.x.a.u.OutputContext;
import a.x.a.u.WriteContext;
import a.x.a.u.XmlWriter;
import app.nodes.GraphObject;
import app.treeview.GroupNodeRealizer;
import org.w3c.dom.Node;

/**
 * Writes and reads group realizers as GroupNode elements: what every node has, then a State
 * element (auto resize, minimum size) and the padding, as an Insets value.
 */
public class GroupRealizerSerializer extends KindSerializer {
	public GroupRealizerSerializer() {
		super("GroupNode", GroupNodeRealizer.class);
	}

	public void write(GraphObject go, XmlWriter writer, WriteContext context) {
		super.write(go, writer, context);
		GroupNodeRealizer g = (GroupNodeRealizer) go;
		writer.writeStartElement("State", NAMESPACE).writeAttribute("autoResize", g.isAutoResize())
				.writeAttribute("minWidth", g.getMinWidth()).writeAttribute("minHeight", g.getMinHeight()).writeEndElement();
		if (context instanceof OutputContext) {
			((OutputContext) context).serialize(g.getInsets());
		}
	}

	public void parse(GraphObject go, Node n, ParseContext context) {
		super.parse(go, n, context);
		GroupNodeWriter groups = (GroupNodeWriter) context.lookup(GroupNodeWriter.class);
		if (groups != null) {
			groups.read((InputContext) context, (GroupNodeRealizer) go, n);
		}
	}
}
