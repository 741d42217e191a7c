package a.x.a.input;

import a.x.a.GraphMLEvents;
import app.graph.Graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The state of one read: its handlers (asked in the order added), deserializers, the items read
 * by their document ids and the style handler.
 */
public class InputContext extends ParseContext {
  private final List handlers = new ArrayList();
  private final List deserializers;
  private final Map ids = new HashMap();
  private StyleHandler styleHandler;

  public InputContext(Graph2 graph, List deserializers) {
    super(graph);
    this.deserializers = deserializers;
  }

  public void addInputHandler(InputHandler handler) {
    handlers.add(handler);
  }

  public GraphMLEvents getInputEvents() {
    return events();
  }

  public StyleHandler getStyleHandler() {
    return styleHandler;
  }

  public void setStyleHandler(StyleHandler styleHandler) {
    this.styleHandler = styleHandler;
  }

  /**
   * Reads the element through the first handler that takes it; false when none does.
   */
  public boolean read(Element element, Object owner) {
    for (int i = 0; i < handlers.size(); i++) {
      if (((InputHandler) handlers.get(i)).read(this, element, owner)) {
        return true;
      }
    }
    return false;
  }

  public void readChildren(Element element, Object owner) {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        read((Element) n, owner);
      }
    }
  }

  /**
   * The value the first deserializer taking the element makes of it, or null.
   */
  public Object deserialize(Element element) {
    DeserializationEvent event = new DeserializationEvent(element, this);
    for (int i = 0; i < deserializers.size() && !event.isHandled(); i++) {
      ((Deserializer) deserializers.get(i)).deserialize(event);
    }
    return event.getResult();
  }

  public void putId(String id, Object item) {
    ids.put(id, item);
  }

  public Object getById(String id) {
    return ids.get(id);
  }
}
