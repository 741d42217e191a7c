/*
 * Wraps DisjointSets so that graph nodes can be merged and compared directly, keeping one Link per
 * node in an array indexed by node index.
 */
package app.calbetia;

class UnionFindMap {
  public UnionFindMap(app.graph.Graph2 g) {
    boolean flag$ = Flags.enabled;
    nodeSets = new Link[g.nodeCount()];
    unionFind = new DisjointSets();

    app.graph.NodeCursor ni = g.nodes();
    while (ni.ok()) {
      Link n = unionFind.makeSet(ni.node());
      // Node indices must stay below the node count taken at construction.
      nodeSets[ni.node().index()] = n;
      ni.next();
      if (flag$)
        break;
    }
  }

  public void union(app.graph.Node2 x, app.graph.Node2 y) {
    unionFind.union(nodeOf(x), nodeOf(y));
  }

  public app.graph.Node2 representative(app.graph.Node2 x) {
    Link cc = unionFind.find(nodeOf(x));
    return toNode(cc);
  }

  public boolean sameSet(app.graph.Node2 x, app.graph.Node2 y) {
    return representative(x) == representative(y);
  }

  private Link nodeOf(app.graph.Node2 n) {
    return nodeSets[n.index()];
  }

  private app.graph.Node2 toNode(Link b) {
    // Maps a root link back to the node it was made for.
    return b != null ? (app.graph.Node2) unionFind.getValue(b) : null;
  }

  Link[] nodeSets;
  DisjointSets unionFind;
}
