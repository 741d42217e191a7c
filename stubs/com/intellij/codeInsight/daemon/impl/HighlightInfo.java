// Stand-in for the host platform's HighlightInfo: one highlighting of the daemon (its kind, text range and the
// inspection that made it), kept as the error-stripe tooltip of the highlighter that shows it.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.markup.RangeHighlighter;

public class HighlightInfo {
  public final HighlightInfoType type;
  public final int startOffset;
  public final int endOffset;
  private final String myInspectionToolId;

  public HighlightInfo(HighlightInfoType type, int startOffset, int endOffset, String inspectionToolId) {
    this.type = type;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    myInspectionToolId = inspectionToolId;
  }

  /** The short name of the inspection that made this highlighting; null for none. */
  public String getInspectionToolId() {
    return myInspectionToolId;
  }

  /** The highlighting [highlighter] shows; null when it shows none. */
  public static HighlightInfo fromRangeHighlighter(RangeHighlighter highlighter) {
    return highlighter.getErrorStripeTooltip() instanceof HighlightInfo info ? info : null;
  }
}
