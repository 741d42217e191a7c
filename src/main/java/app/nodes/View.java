package app.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that modes are bound to; it keeps the bound modes in binding order.
 */
public class View implements ViewSource {
  private final List modes = new ArrayList();

  public void bindMode(Mode mode) {
    modes.add(mode);
  }

  public void unbindMode(Mode mode) {
    modes.remove(mode);
  }

  public List getModes() {
    return modes;
  }
}
