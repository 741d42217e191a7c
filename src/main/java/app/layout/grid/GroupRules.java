package app.layout.grid;

import app.graph.HashDataMap;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;

/**
 * The grid a layout graph's nodes are put in: each node's cell (column and row), and the margin
 * kept inside each column and row. Kept on the graph as the data map under {@link #KEY}.
 */
public class GroupRules extends HashDataMap {
  public static final Object KEY = "app.layout.grid.GroupRules";

  private double margin;

  /**
   * The rules set on the graph, or null.
   */
  public static GroupRules find(CoreLayoutGraph layout) {
    Object rules = layout.getDataMap(KEY);
    return rules instanceof GroupRules ? (GroupRules) rules : null;
  }

  public void assign(Node2 node, int column, int row) {
    set(node, new int[]{column, row});
  }

  /**
   * The node's column and row, or null.
   */
  public int[] cellOf(Node2 node) {
    return (int[]) get(node);
  }

  public double getMargin() {
    return margin;
  }

  public void setMargin(double margin) {
    this.margin = margin;
  }
}
