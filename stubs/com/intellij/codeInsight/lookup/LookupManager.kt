// Stand-in for the host platform's LookupManager: the lookup active in each editor of a project.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class LookupManager {
  abstract val activeLookup: LookupEx?

  abstract fun hideActiveLookup()

  /** A lookup in [editor] of [items] matched against [prefix], ordered by [arranger]; not shown yet. */
  abstract fun createLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupEx

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LookupManager = LookupManagerImpl.getInstance(project)

    /** The lookup active in [editor] (shown, or a completion's whose items are being fetched), null when none is. */
    @JvmStatic
    fun getActiveLookup(editor: Editor?): LookupEx? = LookupManagerImpl.getActiveLookup(editor)
  }
}
