package a.x.a.input;

import org.w3c.dom.Element;

/**
 * An element to be made a value of; setting the result marks the event handled.
 */
public class DeserializationEvent {
  private final Element element;
  private final InputContext context;
  private Object result;
  private boolean handled;

  public DeserializationEvent(Element element, InputContext context) {
    this.element = element;
    this.context = context;
  }

  public Element getElement() {
    return element;
  }

  public InputContext getContext() {
    return context;
  }

  public Object getResult() {
    return result;
  }

  public boolean isHandled() {
    return handled;
  }

  public void setResult(Object result) {
    this.result = result;
    handled = true;
  }
}
