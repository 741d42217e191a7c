package app.nodes;

import app.graph.Graph2;

/**
 * A property change of something in a canvas: the subject, the property name and its old and new
 * values.
 */
public class Graph2Event {
  private final Graph2 graph;
  private final Object subject;
  private final String propertyName;
  private final Object oldValue;
  private final Object newValue;

  public Graph2Event(Graph2 graph, Object subject, String propertyName, Object oldValue, Object newValue) {
    this.graph = graph;
    this.subject = subject;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public Object getSubject() {
    return subject;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
