package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.HullNode;
import app.graph.Node2;
import app.graph.core.Attributes;
import app.graph.core.Cell;
import app.graph.core.CellCursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of a hierarchy edge reduction over a graph embedded in the plane. Every edge is a
 * dart with a mirror dart running the other way; each node keeps its leaving darts in cyclic
 * order; the faces (cells) are traced from that order. Edges replaced by paths remember their
 * path, and path edges their origin, hull cell and link to the next path edge.
 */
public class ReductionContext {
  private final Graph2 graph;
  private final app.graph.order.Hierarchy ordering;
  private final Attributes attributes;
  private final Map mirrors = new HashMap();
  private final Set mirrorDarts = new HashSet();
  private final Map outgoing = new HashMap();
  private final Map paths = new HashMap();
  private final Map hulls = new HashMap();
  private final Map origins = new HashMap();
  private final Map links = new HashMap();
  private final Map cellOfDart = new HashMap();
  private final List cells = new ArrayList();

  public ReductionContext(Graph2 graph, app.graph.order.Hierarchy ordering, Attributes attributes) {
    this.graph = graph;
    this.ordering = ordering;
    this.attributes = attributes;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public app.graph.order.Hierarchy getOrdering() {
    return ordering;
  }

  public Attributes getAttributes() {
    return attributes;
  }

  /**
   * Gives every edge that has none a mirror.
   */
  public void prepare() {
    Edge2[] all = graph.edgeArray();
    for (int i = 0; i < all.length; i++) {
      if (!isMirror(all[i]) && mirrorOf(all[i]) == null) {
        createMirror(all[i]);
      }
    }
  }

  /**
   * Traces the cells again after the graph has changed.
   */
  public void finish() {
    updateCells();
  }

  /**
   * Creates the dart running against e and pairs the two.
   */
  public Edge2 createMirror(Edge2 e) {
    Edge2 m = graph.createEdge(e.target(), e.source());
    mirrors.put(e, m);
    mirrors.put(m, e);
    mirrorDarts.add(m);
    return m;
  }

  public Edge2 mirrorOf(Edge2 e) {
    return (Edge2) mirrors.get(e);
  }

  public boolean isMirror(Edge2 e) {
    return mirrorDarts.contains(e);
  }

  /**
   * The darts leaving n in cyclic order: those placed by setOutgoing or replaceEdge that still
   * leave n, then the other darts leaving n in graph order.
   */
  public EdgeUpdate outgoingOf(Node2 n) {
    EdgeUpdate list = new EdgeUpdate();
    EdgeUpdate stored = (EdgeUpdate) outgoing.get(n);
    if (stored != null) {
      for (EdgeCursor c = stored.cursor(); c.ok(); c.advance()) {
        if (graph.contains(c.edge()) && c.edge().source() == n) {
          list.add(c.edge());
        }
      }
    }
    for (EdgeCursor c = n.outEdges(); c.ok(); c.advance()) {
      if (!list.contains(c.edge())) {
        list.add(c.edge());
      }
    }
    return list;
  }

  /**
   * The darts leaving n, as outgoingOf gives them.
   */
  public EdgeUpdate dartsOf(Node2 n) {
    return outgoingOf(n);
  }

  /**
   * The darts entering n: the mirrors of its leaving darts, in the same cyclic order.
   */
  public EdgeUpdate incidentOf(Node2 n) {
    EdgeUpdate in = new EdgeUpdate();
    for (EdgeCursor c = outgoingOf(n).cursor(); c.ok(); c.advance()) {
      Edge2 m = mirrorOf(c.edge());
      if (m != null && graph.contains(m)) {
        in.add(m);
      }
    }
    return in;
  }

  /**
   * The dart after e along its cell: the one after e's mirror around e's target.
   */
  public Edge2 successorOf(Edge2 e) {
    Edge2 m = mirrorOf(e);
    return m == null ? null : cyclicNext(m);
  }

  /**
   * The same as mirrorOf.
   */
  public Edge2 reverseOf(Edge2 e) {
    return mirrorOf(e);
  }

  /**
   * The path edges that e was replaced by, as pathOf gives them.
   */
  public EdgeUpdate edgesOf(Edge2 e) {
    return pathOf(e);
  }

  public void setOutgoing(Node2 n, EdgeUpdate darts) {
    outgoing.put(n, new EdgeUpdate(darts));
  }

  /**
   * Puts replacement where old stood in n's cyclic order.
   */
  public void replaceEdge(Node2 n, Edge2 old, Edge2 replacement) {
    EdgeUpdate order = new EdgeUpdate();
    EdgeUpdate stored = (EdgeUpdate) outgoing.get(n);
    if (stored != null) {
      order.addAll(stored);
    }
    for (EdgeCursor c = n.outEdges(); c.ok(); c.advance()) {
      if (!order.contains(c.edge())) {
        order.add(c.edge());
      }
    }
    order.remove(replacement);
    HullNode at = order.findCell(old);
    if (at != null) {
      order.insertBefore(replacement, at);
      order.remove(at);
    } else {
      order.add(replacement);
    }
    outgoing.put(n, order);
  }

  /**
   * The dart after e in the cyclic order around its source.
   */
  public Edge2 cyclicNext(Edge2 e) {
    EdgeUpdate order = outgoingOf(e.source());
    HullNode at = order.findCell(e);
    return at == null ? null : (Edge2) order.next(at).getValue();
  }

  public void setPath(Edge2 e, EdgeUpdate path) {
    paths.put(e, path);
  }

  public EdgeUpdate pathOf(Edge2 e) {
    return (EdgeUpdate) paths.get(e);
  }

  public void setHullNode(Edge2 e, HullNode cell) {
    hulls.put(e, cell);
  }

  public HullNode getHullNode(Edge2 e) {
    return (HullNode) hulls.get(e);
  }

  public void setOrigin(Edge2 e, Edge2 origin) {
    origins.put(e, origin);
  }

  public Edge2 originOf(Edge2 e) {
    return (Edge2) origins.get(e);
  }

  public void setLink(Edge2 e, Edge2 next) {
    links.put(e, next);
  }

  /**
   * The path edge linked to e by setLink; a dart no path links on is linked to its mirror.
   */
  public Edge2 getLink(Edge2 e) {
    Edge2 link = (Edge2) links.get(e);
    return link != null ? link : mirrorOf(e);
  }

  /**
   * Traces the cells: from a dart, the next dart of its cell is the one after its mirror in the
   * cyclic order around the dart's target.
   */
  public void updateCells() {
    cells.clear();
    cellOfDart.clear();
    for (EdgeCursor c = graph.edges(); c.ok(); c.advance()) {
      Edge2 d = c.edge();
      if (cellOfDart.containsKey(d)) {
        continue;
      }
      Cell cell = new Cell();
      cells.add(cell);
      Edge2 x = d;
      while (x != null && !cellOfDart.containsKey(x)) {
        cell.add(x);
        cellOfDart.put(x, cell);
        Edge2 m = mirrorOf(x);
        x = m == null || !graph.contains(m) ? null : successorOf(x);
      }
    }
  }

  public CellCursor cells() {
    return new CellCursor(cells);
  }

  /**
   * The same as cellOf.
   */
  public Cell faceOf(Edge2 dart) {
    return cellOf(dart);
  }

  public Cell cellOf(Edge2 dart) {
    return (Cell) cellOfDart.get(dart);
  }

  private final Map incoming = new HashMap();
  private final Set locked = new HashSet();
  private final Map weights = new HashMap();
  private final Map reducibleSets = new HashMap();
  private final Set reducibleNodes = new HashSet();
  private final Set marked = new HashSet();

  /**
   * The darts entering n in the order set by setIncoming, those still entering n, then the other
   * darts entering n in graph order.
   */
  public EdgeUpdate incomingOf(Node2 n) {
    EdgeUpdate list = new EdgeUpdate();
    EdgeUpdate stored = (EdgeUpdate) incoming.get(n);
    if (stored != null) {
      for (EdgeCursor c = stored.cursor(); c.ok(); c.advance()) {
        if (graph.contains(c.edge()) && c.edge().target() == n) {
          list.add(c.edge());
        }
      }
    }
    for (EdgeCursor c = n.inEdges(); c.ok(); c.advance()) {
      if (!list.contains(c.edge())) {
        list.add(c.edge());
      }
    }
    return list;
  }

  public void setIncoming(Node2 n, EdgeUpdate darts) {
    incoming.put(n, new EdgeUpdate(darts));
  }

  /**
   * Forgets the orders kept for n.
   */
  public void unlinkNode(Node2 n) {
    outgoing.remove(n);
    incoming.remove(n);
  }

  /**
   * Takes e out of the orders kept at n: from the leaving ones when it leaves n, from the entering
   * ones when it enters n.
   */
  public void releaseEdge(Node2 n, Edge2 e) {
    EdgeUpdate out = (EdgeUpdate) outgoing.get(n);
    if (out != null) {
      out.remove(e);
    }
    EdgeUpdate in = (EdgeUpdate) incoming.get(n);
    if (in != null) {
      in.remove(e);
    }
  }

  /**
   * Releases e at n and drops the links from and to e.
   */
  public void unlinkEdge(Node2 n, Edge2 e) {
    releaseEdge(n, e);
    Edge2 next = (Edge2) links.remove(e);
    if (next != null && links.get(next) == e) {
      links.remove(next);
    }
  }

  /**
   * Puts replacement where old stood in n's leaving order and, where kept, in its entering order.
   */
  public void substituteEdge(Node2 n, Edge2 old, Edge2 replacement) {
    replaceEdge(n, old, replacement);
    EdgeUpdate in = (EdgeUpdate) incoming.get(n);
    HullNode at = in == null ? null : in.findCell(old);
    if (at != null) {
      in.insertBefore(replacement, at);
      in.remove(at);
    }
  }

  /**
   * The path edge before e on the path of e's origin; null for the first one.
   */
  public Edge2 prevOf(Edge2 e) {
    EdgeUpdate path = pathAround(e);
    HullNode at = path == null ? null : path.findCell(e);
    HullNode p = at == null ? null : path.prev(at);
    return p == null ? null : (Edge2) p.getValue();
  }

  /**
   * The path edge after e on the path of e's origin; null for the last one.
   */
  public Edge2 nextOf(Edge2 e) {
    EdgeUpdate path = pathAround(e);
    HullNode at = path == null ? null : path.findCell(e);
    HullNode n = at == null ? null : path.next(at);
    return n == null ? null : (Edge2) n.getValue();
  }

  private EdgeUpdate pathAround(Edge2 e) {
    Edge2 origin = originOf(e);
    return origin == null ? null : pathOf(origin);
  }

  public void setLocked(Edge2 e, boolean lock) {
    if (lock) {
      locked.add(e);
    } else {
      locked.remove(e);
    }
  }

  public boolean isLocked(Edge2 e) {
    return locked.contains(e);
  }

  /**
   * The number of inner nodes on e's path, as the last refresh counted it; 0 for an edge without
   * a path.
   */
  public int weightOf(Edge2 e) {
    Integer w = (Integer) weights.get(e);
    return w == null ? 0 : w.intValue();
  }

  /**
   * Counts e's path again.
   */
  public void refresh(Edge2 e) {
    if (e == null) {
      return;
    }
    EdgeUpdate path = pathOf(e);
    weights.put(e, Integer.valueOf(path == null ? 0 : Math.max(0, path.size() - 1)));
  }

  public void setReducibleSet(Edge2 e, EdgeUpdate set) {
    if (set == null) {
      reducibleSets.remove(e);
    } else {
      reducibleSets.put(e, set);
    }
  }

  /**
   * The edges that can be taken out for e, or null.
   */
  public EdgeUpdate reducibleSetOf(Edge2 e) {
    return (EdgeUpdate) reducibleSets.get(e);
  }

  /**
   * Nodes so marked are inner nodes of paths: they may be spliced out again.
   */
  public void setReducible(Node2 n, boolean reducible) {
    if (reducible) {
      reducibleNodes.add(n);
    } else {
      reducibleNodes.remove(n);
    }
  }

  public boolean isReducible(Node2 n) {
    return reducibleNodes.contains(n);
  }

  /**
   * Marked edges are those standing for a path.
   */
  public void setMarked(Edge2 e, boolean mark) {
    if (mark) {
      marked.add(e);
    } else {
      marked.remove(e);
    }
  }

  public boolean isMarked(Edge2 e) {
    return marked.contains(e);
  }
}
