package app.graphml.io;

/**
 * Writes and reads edges as GenericEdge elements.
 */
public class EdgeSerializer extends AttributeSerializer {
	public EdgeSerializer() {
		super("GenericEdge", true);
	}
}
