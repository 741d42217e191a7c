// Stand-in for the host platform's LookupManagerImpl: remembers the lookup active in each editor (shown, or a completion's
// whose items are being fetched) until it is hidden, telling the project's LookupManagerListener topic.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class LookupManagerImpl(val project: Project) : LookupManager() {
  private var active: LookupImpl? = null

  override val activeLookup: LookupImpl? get() = active

  override fun hideActiveLookup() {
    active?.hideLookup(true)
  }

  /** The lookup starts [prefix] before the caret; the items keep the order given. */
  override fun createLookup(editor: Editor, items: Array<com.intellij.codeInsight.lookup.LookupElement>, prefix: String,
                            arranger: com.intellij.codeInsight.lookup.LookupArranger): LookupImpl =
    LookupImpl(com.jetbrains.rdclient.client.getFrontendProjectSession(project), editor).apply {
      setLookupStart(maxOf(0, editor.caretModel.offset - prefix.length))
      items.forEach { addItem(it, prefix) }
    }

  /**
   * Makes [lookup] its editor's active lookup before it is shown (a completion's, while its items are fetched, so that keys
   * typed meanwhile join its prefix), hiding the one active before.
   */
  fun activateLookup(lookup: LookupImpl) {
    active?.takeIf { it !== lookup }?.hideLookup(false)
    active = lookup
    lookup.editor.putUserData(ACTIVE_LOOKUP, lookup)
    project.messageBus.syncPublisher(com.intellij.codeInsight.lookup.LookupManagerListener.TOPIC).activeLookupChanged(null, lookup)
  }

  /** Shows [lookup] in its editor, made the active one unless it is already. */
  fun showLookup(lookup: LookupImpl) {
    if (active !== lookup) activateLookup(lookup)
    lookup.fireLookupShown()
  }

  fun lookupHidden(lookup: LookupImpl) {
    if (active === lookup) {
      active = null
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
