// Stand-in for the host platform's RangeHighlighterEx: a highlighter whose attributes and tooltip can be changed.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public interface RangeHighlighterEx extends RangeHighlighter, com.intellij.openapi.util.UserDataHolder {
  void setTextAttributes(TextAttributes attributes);

  void setErrorStripeTooltip(Object tooltip);

  /** A number no other highlighter has. */
  long getId();
}
