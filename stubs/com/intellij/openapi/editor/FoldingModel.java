// Stand-in for the host platform's FoldingModel: the fold regions of an editor; a collapsed one hides its text range.
package com.intellij.openapi.editor;

public interface FoldingModel {
  /** Adds a region of [startOffset, endOffset) shown as [placeholderText] when collapsed; null when the range is empty or taken. */
  FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText);

  void removeFoldRegion(FoldRegion region);

  /** Adds a region as above, collapsed for good when it [neverExpands]; [group] is not used by this model. */
  default FoldRegion createFoldRegion(int startOffset, int endOffset, String placeholder, Object group, boolean neverExpands) {
    FoldRegion region = addFoldRegion(startOffset, endOffset, placeholder);
    if (region != null && neverExpands) region.setExpanded(false);
    return region;
  }

  FoldRegion[] getAllFoldRegions();

  /** Runs [operation], which changes regions; this model applies each change as it is made. */
  void runBatchFoldingOperation(Runnable operation);

  /** The collapsed region that hides [offset]; null when the offset is shown. */
  FoldRegion getCollapsedRegionAtOffset(int offset);
}
