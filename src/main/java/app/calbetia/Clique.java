package app.calbetia;

import app.graph.NodeList;

/**
 * A substructure found in a graph: its kind and its nodes.
 */
class Clique {
  static final byte TRIANGLE = 1;
  static final byte PATH = 2;
  static final byte STAR = 3;
  static final byte CLIQUE = 4;
  static final byte TREE = 5;

  final byte kind;
  final NodeList nodes;

  Clique(byte kind, NodeList nodes) {
    this.kind = kind;
    this.nodes = nodes;
  }
}
