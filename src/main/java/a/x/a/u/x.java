package a.x.a.u;

/**
 * Gives the document ids of written nodes and edges.
 */
public interface x {
  /**
   * The id, or null for the default one.
   */
  String getId(Object item);
}
