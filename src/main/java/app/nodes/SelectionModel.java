package app.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The selected nodes and edges; one model may be shared by several graphs.
 */
public class SelectionModel {
  private final Set selected = new HashSet();

  public boolean isSelected(Object element) {
    return selected.contains(element);
  }

  public void setSelected(Object element, boolean state) {
    if (state) {
      selected.add(element);
    } else {
      selected.remove(element);
    }
  }

  public void clear() {
    selected.clear();
  }

  public Set getSelected() {
    return selected;
  }
}
