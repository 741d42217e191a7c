package app.graphml.io;

import a.x.a.input.ParseContext;
import a.x.a.input.ParseException;
import a.x.a.u.SerializationException;
import a.x.a.u.WriteContext;
import a.x.a.u.XmlWriter;
import app.nodes.GraphObject;
import org.w3c.dom.Node;

/**
 * Writes and reads one node realizer kind as the content of an element of its own name.
 */
public interface ElementSerializer {
	String getElementName();

	String getNamespaceURI();

	Class getRealizerClass();

	void write(GraphObject go, XmlWriter writer, WriteContext context) throws SerializationException;

	void parse(GraphObject go, Node n, ParseContext context) throws ParseException;
}
