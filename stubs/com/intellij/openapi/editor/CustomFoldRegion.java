// Stand-in for the host platform's CustomFoldRegion: a fold region drawn by a renderer of its own when collapsed.
package com.intellij.openapi.editor;

public interface CustomFoldRegion extends FoldRegion {
  EditorCustomElementRenderer getRenderer();
}
