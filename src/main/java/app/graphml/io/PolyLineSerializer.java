package app.graphml.io;

/**
 * Writes and reads edges as PolyLineEdge elements.
 */
public class PolyLineSerializer extends AttributeSerializer {
	public PolyLineSerializer() {
		super("PolyLineEdge", true);
	}
}
