// Stand-in for the host platform's VisualPosition: a line and column as shown (no folding or soft wraps here, so as in the text, columns past a line end are virtual space).
package com.intellij.openapi.editor;

public class VisualPosition {
  public final int line;
  public final int column;
  public final boolean leansRight;

  public VisualPosition(int line, int column) {
    this(line, column, false);
  }

  public VisualPosition(int line, int column, boolean leansRight) {
    this.line = line;
    this.column = column;
    this.leansRight = leansRight;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VisualPosition p && p.line == line && p.column == column && p.leansRight == leansRight;
  }

  @Override
  public int hashCode() {
    return line * 31 + column;
  }

  @Override
  public String toString() {
    return "VisualPosition: (" + line + ", " + column + ")" + (leansRight ? " leans right" : "");
  }
}
