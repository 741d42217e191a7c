package app.nodes;

import java.awt.event.ActionEvent;

/**
 * Turns action events into coded dispatches with a context.
 */
public interface ActionDispatcher {
  Object resolveContext(ActionEvent event);

  void dispatch(byte code, Object context);
}
