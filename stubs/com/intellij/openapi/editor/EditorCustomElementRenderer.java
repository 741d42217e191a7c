// Stand-in for the host platform's EditorCustomElementRenderer: what draws an inlay in an editor.
package com.intellij.openapi.editor;

public interface EditorCustomElementRenderer {
  /** The width the inlay takes; none unless the renderer says. */
  default int calcWidthInPixels(Inlay<?> inlay) {
    return 0;
  }

  default int calcHeightInPixels(Inlay<?> inlay) {
    return inlay.getEditor().getLineHeight();
  }

  default void paint(Inlay<?> inlay, java.awt.Graphics2D g, java.awt.geom.Rectangle2D targetRegion,
                     com.intellij.openapi.editor.markup.TextAttributes textAttributes) {
  }
}
