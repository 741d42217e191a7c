// Stand-in for the host platform's Lookup: the completion popup of an editor.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Lookup : UserDataHolder {
  val editor: Editor
  val project: Project
  val currentItem: LookupElement?
  val items: List<LookupElement>

  /** The text typed since the lookup opened that [item] is matched against. */
  fun itemPattern(item: LookupElement): String

  /** Whether the selected item is chosen by Enter. */
  val isFocused: Boolean get() = true

  fun addLookupListener(listener: LookupListener)

  fun removeLookupListener(listener: LookupListener)

  companion object {
    const val NORMAL_SELECT_CHAR: Char = '\n'
    const val REPLACE_SELECT_CHAR: Char = '\t'
    const val COMPLETE_STATEMENT_SELECT_CHAR: Char = '\r'
    const val AUTO_INSERT_SELECT_CHAR: Char = 1.toChar()
  }
}
