package app.graphml.io;

/**
 * Reads ElbowEdge elements as edges along their path; edges are not written in this form.
 */
public class ElbowSerializer extends AttributeSerializer {
	public ElbowSerializer() {
		super("ElbowEdge", false);
	}
}
