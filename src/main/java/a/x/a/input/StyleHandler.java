package a.x.a.input;

import app.graph.Node2;

/**
 * Gives a node made by the read its first style, before the node's data is read.
 */
public interface StyleHandler {
  void nodeCreated(InputContext ctx, Node2 node);
}
