// Stand-in for the host platform's CompletionUtil: the identifier prefix before an offset.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern

object CompletionUtil {
  /**
   * The identifier text ending at [offset]: characters [idPart] accepts going back, cut so it begins at a
   * character [idStart] accepts.
   */
  @JvmStatic
  fun findIdentifierPrefix(document: Document, offset: Int, idPart: ElementPattern<Char>, idStart: ElementPattern<Char>): String {
    val text = document.immutableCharSequence
    var start = offset
    while (start > 0 && idPart.accepts(text[start - 1])) start--
    while (start < offset && !idStart.accepts(text[start])) start++
    return text.subSequence(start, offset).toString()
  }
}
