package app.graph.reduce;

import app.graph.Edge2;
import java.util.HashMap;
import java.util.Map;

/**
 * The reduction state as the stages of a pass see it.
 */
public class PassContext extends ReductionContext {
  private final PassOptions options = new PassOptions();
  private final Map assigned = new HashMap();

  public PassContext(app.graph.Graph2 graph, app.graph.order.Hierarchy ordering,
                     app.graph.core.Attributes attributes) {
    super(graph, ordering, attributes);
  }

  public PassOptions getOptions() {
    return options;
  }

  /**
   * The hierarchy the pass lays the graph out by (the ordering).
   */
  public app.graph.order.Hierarchy getLayout() {
    return getOrdering();
  }

  public void mark(Edge2 e, boolean mark) {
    setMarked(e, mark);
  }

  /**
   * Keeps the data a stage gave the edge.
   */
  public void assign(Edge2 e, Object data) {
    assigned.put(e, data);
  }

  public Object dataOf(Edge2 e) {
    return assigned.get(e);
  }

  /**
   * A marked edge stands for a path whose pieces may include mirror darts.
   */
  public boolean needsFilter(Edge2 e) {
    return isMarked(e);
  }

  /**
   * Mirror darts are the pieces that a filter takes out.
   */
  public boolean matches(Edge2 e) {
    return isMirror(e);
  }
}
