// Stand-in for the host platform's FoldingModel: the folded regions of an editor.
package com.intellij.openapi.editor;

public interface FoldingModel {
  /** The collapsed region that holds [offset], null when none does. */
  FoldRegion getCollapsedRegionAtOffset(int offset);
}
