@file:JvmName("PreemptiveCompletionHostKt")

package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

// Returns the line text from its start up to the offset when the line begins with a #region or #endregion directive.
internal fun getRegionPrefix(offsetInFile: Int, psiFile: PsiFile): String? {
  val document = psiFile.viewProvider.document ?: return null
  val lineNumber = document.getLineNumber(offsetInFile)
  val regionTag = "#region"
  val endRegionTag = "#endregion"

  val fileText = document.charsSequence
  val lineSubSequence = fileText.subSequence(document.getLineStartOffset(lineNumber), document.getLineEndOffset(lineNumber))
  var i = 0
  var offset = document.getLineStartOffset(lineNumber)

  while (i < lineSubSequence.length) {
    val c = lineSubSequence[i]

    // Reaching the caret before finding a tag means the caret sits in leading whitespace, so no
    // prefix is returned.
    if (offset >= offsetInFile) {
      return null
    }

    // The tag must be followed by at least one more character on the line. For example, "  #region
    // Foo" with the caret after "Foo" gives "#region Foo".
    if (c == '#') {
      if (lineSubSequence.length > i + regionTag.length && lineSubSequence.subSequence(i, i + regionTag.length).toString() == regionTag) {
        return fileText.subSequence(offset, offsetInFile).toString()
      }
      if (lineSubSequence.length > i + endRegionTag.length && lineSubSequence.subSequence(i, i + endRegionTag.length).toString() == endRegionTag) {
        return fileText.subSequence(offset, offsetInFile).toString()
      }
    }

    // Any character other than a space or tab before the tag means the line does not start with a
    // directive.
    if (c != ' ' && c != '\t') { // if there is not whitespace, we're most likely are not in region.
      return null
    }
    i++
    offset++
  }
  return null
}
