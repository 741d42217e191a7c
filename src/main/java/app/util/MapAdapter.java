package app.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A map whose values are worked out on request by get; it stores nothing, so it has no entries
 * to list and takes no puts.
 */
public abstract class MapAdapter extends AbstractMap {
  public abstract Object get(Object key);

  public Set entrySet() {
    return Collections.EMPTY_SET;
  }
}
