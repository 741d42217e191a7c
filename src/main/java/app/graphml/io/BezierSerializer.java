package app.graphml.io;

/**
 * Reads BezierEdge elements as edges along their path; edges are not written in this form.
 */
public class BezierSerializer extends AttributeSerializer {
	public BezierSerializer() {
		super("BezierEdge", false);
	}
}
