// Stand-in for the host platform's FoldRegion: a range of an editor's text that can be folded.
package com.intellij.openapi.editor;

public interface FoldRegion extends RangeMarker {
}
