// Stand-in for the host client's markup host: the contributor of backend markup to a document or an editor, kept in its user data.
package com.jetbrains.rdclient.daemon.components

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.flow.Flow

/** Puts the backend's markup into a document or editor; flushed once all markup received so far is shown. */
interface FrontendMarkupContributor {
  fun isFlushedFlow(): Flow<Boolean>
}

class FrontendMarkupHost {
  companion object {
    @JvmField
    val MARKUP_CONTRIBUTOR_KEY: Key<FrontendMarkupContributor> = Key.create("FrontendMarkupContributor")

    /** The contributor of [project]'s markup to [document], or null when the document gets none. */
    @JvmStatic
    fun getMarkupContributor(project: Project, document: Document): FrontendMarkupContributor? =
      document.getUserData(MARKUP_CONTRIBUTOR_KEY)?.takeIf { !project.isDisposed }

    @JvmStatic
    fun getMarkupContributor(editor: Editor): FrontendMarkupContributor? = editor.getUserData(MARKUP_CONTRIBUTOR_KEY)
  }
}
