// Stand-in for the host platform's RangeHighlighter: a range of a document's markup, moving with its edits.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
}
