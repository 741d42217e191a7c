package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds stars: a centre node with at least size leaves. An induced star's leaves have the centre
 * as their only neighbour; otherwise every neighbour of the centre is a leaf. The centre comes
 * first in the node list.
 */
class StarFinder extends SubstructureFinder {
  private boolean induced;

  void setInduced(boolean induced) {
    this.induced = induced;
  }

  void collect(Graph2 graph, List out) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Node2 centre = nc.node();
      List star = new ArrayList();
      star.add(centre);
      for (NodeCursor c = centre.neighbours(); c.ok(); c.advance()) {
        if (!induced || neighbourCount(c.node()) == 1) {
          star.add(c.node());
        }
      }
      if (star.size() - 1 >= size) {
        out.add(new Clique(Clique.STAR, listOf(star)));
      }
    }
  }
}
