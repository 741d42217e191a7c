// Stand-in for the host platform's MarkupModelEx: the highlighters of a document, added, removed and looked up by range.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.util.Processor;

public interface MarkupModelEx {
  Document getDocument();

  RangeHighlighter[] getAllHighlighters();

  /** Adds a highlighter of [startOffset, endOffset) on [layer] painted with [attributes]. */
  RangeHighlighterEx addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes);

  void removeHighlighter(RangeHighlighter highlighter);

  /** Calls [processor] with each highlighter that overlaps [start, end], in start order, while it returns true; false when it stopped. */
  boolean processRangeHighlightersOverlappingWith(int start, int end, Processor<? super RangeHighlighterEx> processor);
}
