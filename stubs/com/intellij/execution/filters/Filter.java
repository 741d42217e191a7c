// Stand-in for the host platform's console Filter: finds links in a line of console output.
package com.intellij.execution.filters;

public interface Filter {
  /** What was found in [line] (which ends at [entireLength] of the output so far), or null. */
  Result applyFilter(String line, int entireLength);

  final class Result {
    public final int highlightStartOffset;
    public final int highlightEndOffset;

    public Result(int highlightStartOffset, int highlightEndOffset) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
    }
  }
}
