package a.x.a.u;

import a.x.a.GraphMLEvents;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one write: the writer, the handlers (asked in the order added) and serializers.
 */
public class OutputContext extends WriteContext {
  private final List handlers = new ArrayList();
  private final List serializers;
  private final XmlWriter writer;

  public OutputContext(Graph2 graph, XmlWriter writer, List serializers) {
    super(graph);
    this.writer = writer;
    this.serializers = serializers;
  }

  public XmlWriter getWriter() {
    return writer;
  }

  public void addOutputHandler(OutputHandler handler) {
    handlers.add(handler);
  }

  public GraphMLEvents getOutputEvents() {
    return events();
  }

  /**
   * Writes the item through the first handler that has something to write; false when none has.
   */
  public boolean write(String kind, Object item) {
    for (int i = 0; i < handlers.size(); i++) {
      if (((OutputHandler) handlers.get(i)).write(this, kind, item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the value through the first serializer that knows it; false when none does.
   */
  public boolean serialize(Object item) {
    SerializationEvent event = new SerializationEvent(item, writer, this);
    for (int i = 0; i < serializers.size() && !event.isHandled(); i++) {
      ((Serializer) serializers.get(i)).serialize(event);
    }
    return event.isHandled();
  }

  /**
   * The id of a node or edge: the one the registered {@link x} gives, else n or e with the index.
   */
  public String idOf(Object item) {
    x ids = (x) lookup(x.class);
    String id = ids == null ? null : ids.getId(item);
    if (id != null) {
      return id;
    }
    return item instanceof Node2 ? "n" + ((Node2) item).index() : "e" + ((Edge2) item).index();
  }
}
