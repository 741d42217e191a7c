// Stand-in for the host platform's InlayModel: the inline elements of an editor, each at an offset that moves with edits.
package com.intellij.openapi.editor;

import java.util.List;

public interface InlayModel {
  /** Adds an element drawn by [renderer] at [offset]; it goes after elements already there when [relatesToPrecedingText]. */
  <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

  /** The valid inline elements at offsets in [startOffset, endOffset], in offset order. */
  List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);
}
