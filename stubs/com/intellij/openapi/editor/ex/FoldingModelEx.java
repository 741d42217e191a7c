// Stand-in for the host platform's FoldingModelEx: fold regions looked up by range.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;

import java.util.List;

public interface FoldingModelEx extends FoldingModel {
  /** The regions that overlap [startOffset, endOffset), in start order. */
  List<FoldRegion> getRegionsOverlappingWith(int startOffset, int endOffset);
}
