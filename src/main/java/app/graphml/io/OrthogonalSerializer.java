package app.graphml.io;

/**
 * Reads OrthogonalEdge elements as edges along their path; edges are not written in this form.
 */
public class OrthogonalSerializer extends AttributeSerializer {
	public OrthogonalSerializer() {
		super("OrthogonalEdge", false);
	}
}
