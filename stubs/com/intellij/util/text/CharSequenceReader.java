// Stand-in for the host platform's CharSequenceReader: a Reader over text in memory.
package com.intellij.util.text;

import java.io.Reader;

public final class CharSequenceReader extends Reader {
  private final CharSequence text;
  private int position;

  public CharSequenceReader(CharSequence text) {
    this.text = text;
  }

  @Override
  public int read(char[] buffer, int offset, int length) {
    if (position >= text.length()) return -1;
    int count = Math.min(length, text.length() - position);
    for (int i = 0; i < count; i++) buffer[offset + i] = text.charAt(position++);
    return count;
  }

  @Override
  public void close() {
  }
}
