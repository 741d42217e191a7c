package a.x.a;

import java.util.HashMap;
import java.util.Map;

/**
 * What a read and a write share: the graph, services looked up by their type, named properties
 * and the events of the run.
 */
public class GraphMLContext {
  private final Object graph;
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();
  private final GraphMLEvents events = new GraphMLEvents();

  public GraphMLContext(Object graph) {
    this.graph = graph;
  }

  public Object getGraph() {
    return graph;
  }

  public void registerLookup(Class type, Object service) {
    lookups.put(type, service);
  }

  /**
   * The service registered for the type, or null.
   */
  public Object lookup(Class type) {
    return lookups.get(type);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /**
   * Whether the property is set to true.
   */
  public boolean isSet(String name) {
    return Boolean.TRUE.equals(properties.get(name));
  }

  protected GraphMLEvents events() {
    return events;
  }
}
