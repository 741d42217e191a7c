package app.calbetia;

import java.util.Map;

/**
 * A span with values under keys such as {@link Keys#TARGET}.
 */
class Span {
  private final Map values;

  Span(Map values) {
    this.values = values;
  }

  Object lookup(Object key) {
    return values.get(key);
  }
}
