package a.x.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of a read or a write, told of its "begin" and "end".
 */
public class GraphMLEvents {
  public interface Listener {
    void onEvent(GraphMLContext context, String type, Object item);
  }

  private final List listeners = new ArrayList();

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void fire(GraphMLContext context, String type, Object item) {
    for (int i = 0; i < listeners.size(); i++) {
      ((Listener) listeners.get(i)).onEvent(context, type, item);
    }
  }
}
