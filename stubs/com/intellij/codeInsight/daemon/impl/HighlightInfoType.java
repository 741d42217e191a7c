// Stand-in for the host platform's HighlightInfoType: the kind of a highlighting, with the key of its colours.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlightInfoType {
  TextAttributesKey getAttributesKey();

  /** A kind named by its attributes key alone. */
  static HighlightInfoType of(TextAttributesKey key) {
    return () -> key;
  }
}
