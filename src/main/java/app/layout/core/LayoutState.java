package app.layout.core;

import app.graph.Edge2;
import app.graph.Graph2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a layout stage records about a graph while it runs: marked edges with their data, and the
 * label stage in charge of the edge labels. After dispose it holds nothing and takes nothing.
 */
public class LayoutState {
  private Graph2 graph;
  private Set marked = new HashSet();
  private Map data = new HashMap();
  private app.layout.planar.label.LabelPlacer labelStage;

  public LayoutState(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public app.layout.planar.label.LabelPlacer getLabelStage() {
    return labelStage;
  }

  public void setLabelStage(app.layout.planar.label.LabelPlacer labelStage) {
    this.labelStage = labelStage;
  }

  public boolean isMarked(Edge2 e) {
    return marked.contains(e);
  }

  public void setMarked(Edge2 e, boolean mark) {
    if (mark) {
      marked.add(e);
    } else {
      marked.remove(e);
    }
  }

  public Object getData(Edge2 e) {
    return data.get(e);
  }

  public void setData(Edge2 e, Object value) {
    data.put(e, value);
  }

  public void dispose() {
    marked = null;
    data = null;
    graph = null;
    labelStage = null;
  }
}
