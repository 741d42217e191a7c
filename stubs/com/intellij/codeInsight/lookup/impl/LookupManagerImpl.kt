// Stand-in for the host platform's LookupManagerImpl: remembers the lookup shown in each editor until it is hidden,
// telling the project's LookupManagerListener topic.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class LookupManagerImpl(val project: Project) : LookupManager() {
  private var shown: LookupImpl? = null

  override val activeLookup: LookupImpl? get() = shown

  override fun hideActiveLookup() {
    shown?.hideLookup(true)
  }

  /** The lookup starts [prefix] before the caret; the items keep the order given. */
  override fun createLookup(editor: Editor, items: Array<com.intellij.codeInsight.lookup.LookupElement>, prefix: String,
                            arranger: com.intellij.codeInsight.lookup.LookupArranger): LookupImpl =
    LookupImpl(com.jetbrains.rdclient.client.getFrontendProjectSession(project), editor).apply {
      setLookupStart(maxOf(0, editor.caretModel.offset - prefix.length))
      items.forEach { addItem(it, prefix) }
    }

  /** Shows [lookup] in its editor, hiding the one shown before. */
  fun showLookup(lookup: LookupImpl) {
    shown?.takeIf { it !== lookup }?.hideLookup(false)
    shown = lookup
    lookup.editor.putUserData(ACTIVE_LOOKUP, lookup)
    project.messageBus.syncPublisher(com.intellij.codeInsight.lookup.LookupManagerListener.TOPIC).activeLookupChanged(null, lookup)
    lookup.fireLookupShown()
  }

  fun lookupHidden(lookup: LookupImpl) {
    if (shown === lookup) {
      shown = null
      project.messageBus.syncPublisher(com.intellij.codeInsight.lookup.LookupManagerListener.TOPIC).activeLookupChanged(lookup, null)
    }
    if (lookup.editor.getUserData(ACTIVE_LOOKUP) === lookup) lookup.editor.putUserData(ACTIVE_LOOKUP, null)
  }

  companion object {
    private val ACTIVE_LOOKUP = Key.create<LookupImpl>("LookupManagerImpl.activeLookup")
    private val MANAGERS = Key.create<LookupManagerImpl>("LookupManagerImpl")

    @JvmStatic
    fun getInstance(project: Project): LookupManagerImpl =
      synchronized(project) { project.getUserData(MANAGERS) ?: LookupManagerImpl(project).also { project.putUserData(MANAGERS, it) } }

    @JvmStatic
    fun getActiveLookup(editor: Editor?): LookupImpl? = editor?.getUserData(ACTIVE_LOOKUP)
  }
}
