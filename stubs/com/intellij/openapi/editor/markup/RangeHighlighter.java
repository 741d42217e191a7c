// Stand-in for the host platform's RangeHighlighter: a range of a document's markup, moving with its edits.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker, com.intellij.openapi.util.UserDataHolder {

  /** How the range is painted; null when it is not. */
  default TextAttributes getTextAttributes() {
    return null;
  }

  /** What the error stripe shows for the range (a HighlightInfo for the daemon's highlighters); null for nothing. */
  default Object getErrorStripeTooltip() {
    return null;
  }

  /** The layer the range is painted on; higher layers over lower ones. */
  default int getLayer() {
    return 0;
  }
}
