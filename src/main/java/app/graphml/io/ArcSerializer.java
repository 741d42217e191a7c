package app.graphml.io;

/**
 * Reads ArcEdge elements as edges along their path; edges are not written in this form.
 */
public class ArcSerializer extends AttributeSerializer {
	public ArcSerializer() {
		super("ArcEdge", false);
	}
}
