package a.x.a.input;

import org.w3c.dom.Element;

/**
 * Reads the elements it knows into their owner (the graph, a node, an edge or a part of one).
 */
public interface InputHandler {
  /**
   * False when the element is not one of its kind.
   */
  boolean read(InputContext ctx, Element element, Object owner) throws ParseException;
}
