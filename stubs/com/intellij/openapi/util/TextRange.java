// Stand-in for the host platform's TextRange: a half-open range of offsets in a text.
package com.intellij.openapi.util;

public class TextRange {
  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  public static TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public int getLength() {
    return myEndOffset - myStartOffset;
  }

  public boolean isEmpty() {
    return myStartOffset == myEndOffset;
  }

  public boolean contains(int offset) {
    return myStartOffset <= offset && offset < myEndOffset;
  }

  public boolean intersects(TextRange other) {
    return Math.max(myStartOffset, other.myStartOffset) <= Math.min(myEndOffset, other.myEndOffset);
  }

  public boolean intersects(Segment other) {
    return Math.max(myStartOffset, other.getStartOffset()) <= Math.min(myEndOffset, other.getEndOffset());
  }

  public boolean intersectsStrict(TextRange other) {
    return Math.max(myStartOffset, other.myStartOffset) < Math.min(myEndOffset, other.myEndOffset);
  }

  public String substring(String text) {
    return text.substring(myStartOffset, myEndOffset);
  }

  public CharSequence subSequence(CharSequence text) {
    return text.subSequence(myStartOffset, myEndOffset);
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(myStartOffset + delta, myEndOffset + delta);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange r && r.myStartOffset == myStartOffset && r.myEndOffset == myEndOffset;
  }

  @Override
  public int hashCode() {
    return myStartOffset * 31 + myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }
  /** The common part of this and [range], or null when they have none (touching ranges have an empty one). */
  public TextRange intersection(TextRange range) {
    int start = Math.max(getStartOffset(), range.getStartOffset());
    int end = Math.min(getEndOffset(), range.getEndOffset());
    return start <= end ? new TextRange(start, end) : null;
  }
}
