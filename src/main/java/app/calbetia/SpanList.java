/*
 * Keeps spans in the order they were added.
 */
package app.calbetia;

import java.util.ArrayList;

/**
 * A list of spans.
 */
class SpanList {
  private final ArrayList spans = new ArrayList();

  void add(Span span) {
    spans.add(span);
  }

  int size() {
    return spans.size();
  }

  /**
   * Reads index zero, so on an empty list ArrayList.get throws.
   */
  Span first() {
    return (Span) spans.get(0);
  }
}
