// Stand-in for the host platform's JsonReaderEx: a reader of JSON text in memory.
package org.jetbrains.io;

import java.io.Closeable;

public final class JsonReaderEx implements Closeable {
  final CharSequence in;
  int position;
  boolean lenient;

  public JsonReaderEx(CharSequence in) {
    this.in = in;
  }

  /** When lenient, comments and trailing commas are skipped. */
  public JsonReaderEx lenient(boolean lenient) {
    this.lenient = lenient;
    return this;
  }

  char peek() {
    skipBlank();
    if (position >= in.length()) throw new IllegalStateException("Unexpected end of JSON text");
    return in.charAt(position);
  }

  char next() {
    char c = peek();
    position++;
    return c;
  }

  void expect(char c) {
    char actual = next();
    if (actual != c) throw new IllegalStateException("Expected '" + c + "' at " + (position - 1) + " but was '" + actual + "'");
  }

  private void skipBlank() {
    while (position < in.length()) {
      char c = in.charAt(position);
      if (Character.isWhitespace(c)) {
        position++;
      }
      else if (lenient && c == '/' && position + 1 < in.length() && in.charAt(position + 1) == '/') {
        while (position < in.length() && in.charAt(position) != '\n') position++;
      }
      else if (lenient && c == '/' && position + 1 < in.length() && in.charAt(position + 1) == '*') {
        int end = in.toString().indexOf("*/", position + 2);
        position = end < 0 ? in.length() : end + 2;
      }
      else {
        return;
      }
    }
  }

  @Override
  public void close() {
  }
}
