// Stand-in for the host platform's FoldRegion: a range of an editor's text that can be collapsed to a placeholder.
package com.intellij.openapi.editor;

public interface FoldRegion extends RangeMarker {
  String getPlaceholderText();

  boolean isExpanded();

  void setExpanded(boolean expanded);

  /** Marks the region as hiding whitespace that virtual formatting shows otherwise. */
  default void setVirtualWhitespaceFolding(boolean value) {
  }
}
