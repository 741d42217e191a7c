package app.layout;

import app.graph.DataMap;
import app.graph.Graph2;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies as {@link CoreLayoutGraphCopyFactory} does, and also the values that the data maps
 * registered on the source under {@link #KEYS} hold for the copied nodes and edges, into maps the
 * target has under the same keys.
 */
public class CoreHierarchicGraphCopyFactory extends CoreLayoutGraphCopyFactory {
  private final Object[] keys;

  public CoreHierarchicGraphCopyFactory(Object[] keys) {
    this.keys = keys.clone();
  }

  public void postCopyGraphData(Graph2 source, Graph2 target, Map nodeMap, Map edgeMap) {
    for (int k = 0; k < keys.length; k++) {
      DataMap from = source.getDataMap(keys[k]);
      DataMap to = target.getDataMap(keys[k]);
      if (from == null || to == null) {
        continue;
      }
      copy(from, to, nodeMap);
      copy(from, to, edgeMap);
    }
  }

  private static void copy(DataMap from, DataMap to, Map originals) {
    for (Iterator it = originals.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      Object v = from.get(e.getKey());
      if (v != null) {
        to.set(e.getValue(), v);
      }
    }
  }
}
