package a.x.a.u;

/**
 * Writes the items it knows, of the kinds it knows ("key", "graph", "node", "edge", "data", a data
 * key's name, "port", "label").
 */
public interface OutputHandler {
  /**
   * False when it has nothing to write for the item.
   */
  boolean write(OutputContext ctx, String kind, Object item) throws SerializationException;
}
