package app.graph.reduce;

/**
 * The reduction state as the stages of a pass see it.
 */
public class PassContext extends ReductionContext {
  public PassContext(app.graph.Graph2 graph, app.graph.order.Hierarchy ordering,
                     app.graph.core.Attributes attributes) {
    super(graph, ordering, attributes);
  }
}
