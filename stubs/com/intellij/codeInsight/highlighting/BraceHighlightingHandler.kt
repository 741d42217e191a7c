// Stand-in for the host platform's brace highlighting at the caret: the brace at (or just before) the caret and the one
// that matches it; at a closing brace the line that opens its scope is shown as a hint when the project's
// BraceHighlightingCustomizer lets it (the headless editor shows no lines, so the opening line is always out of view).
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

object BraceHighlightingHandler {
  /** What the host shows for the brace at the caret of [editor]: the matched pair and the scope hint; empty away from a brace. */
  fun highlightAtCaret(project: Project, editor: Editor): List<String> {
    val text = editor.document.charsSequence
    val caret = editor.caretModel.offset
    val at = listOf(caret, caret - 1).firstOrNull { it in text.indices && text[it] in "{}()" } ?: return emptyList()
    val match = matchingBrace(text, at) ?: return listOf("brace at $at has no match")
    val result = arrayListOf("braces ${minOf(at, match)}-${maxOf(at, match)}")
    if (text[at] == '}' && BraceHighlightingCustomizer.getInstance(project).shouldShowScopeHint(editor)) {
      fun lineText(line: Int) = text.subSequence(editor.document.getLineStartOffset(line), editor.document.getLineEndOffset(line)).trim()
      val line = editor.document.getLineNumber(match)
      // an opening brace alone on its line opens the scope of the header above it
      result += "scope hint: " + (lineText(line).takeIf { it.length > 1 || line == 0 } ?: lineText(line - 1))
    }
    return result
  }

  private fun matchingBrace(text: CharSequence, at: Int): Int? {
    val (open, close) = if (text[at] in "{}") '{' to '}' else '(' to ')'
    val step = if (text[at] == open) 1 else -1
    var depth = 0
    var i = at
    while (i in text.indices) {
      if (text[i] == open) depth += step else if (text[i] == close) depth -= step
      if (depth == 0) return i
      i += step
    }
    return null
  }
}
