package app.layout;

import app.graph.ChainMap;
import app.util.DataMapAdapter;

/**
 * A data map over a layout host: a key is first looked up through lookup; when that gives null the
 * fallback map is asked.
 */
abstract class LookupBase extends DataMapAdapter {
  private final LayoutHost host;
  private final ChainMap fallback;

  LookupBase(LayoutHost host, ChainMap fallback) {
    this.host = host;
    this.fallback = fallback;
  }

  abstract Object lookup(Object obj);

  public Object get(Object obj) {
    Object v = lookup(obj);
    return v != null || fallback == null ? v : fallback.get(obj);
  }
}
