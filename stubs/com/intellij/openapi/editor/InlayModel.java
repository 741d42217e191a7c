// Stand-in for the host platform's InlayModel: the inline elements of an editor, each at an offset that moves with edits.
package com.intellij.openapi.editor;

import java.util.List;

public interface InlayModel {
  /** Adds an element drawn by [renderer] at [offset]; it goes after elements already there when [relatesToPrecedingText]. */
  <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

  /** The valid inline elements at offsets in [startOffset, endOffset], in offset order. */
  List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

  /** As above; [priority] orders elements at one offset, which this model keeps in the order they came. */
  default <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, int priority, T renderer) {
    return addInlineElement(offset, relatesToPrecedingText, renderer);
  }

  /** Runs [operation], which changes elements; this model applies each change as it is made. */
  default void execute(boolean batchMode, Runnable operation) {
    operation.run();
  }
}
