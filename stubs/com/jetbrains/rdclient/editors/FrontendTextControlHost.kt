// Stand-in for the host client's text control host: the editors of a client session bound to protocol text controls, by id.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession

open class FrontendTextControlHost(val session: ClientAppSession) : LifetimedService() {
  /** The bound editors by their text control id: the live editors that carry an id. */
  val openedEditors: Map<TextControlId, Editor>
    get() = EditorFactory.getInstance().getAllEditors().mapNotNull { e -> e.getUserData(textControlKey)?.let { it to e } }.toMap()

  val editors: Collection<Editor> get() = openedEditors.values
  val editorsIds: Set<TextControlId> get() = openedEditors.keys

  fun getEditor(textControlId: TextControlId): Editor? = openedEditors[textControlId]

  /** The bound editors of the document [documentId], in every tab. */
  fun getEditorsIds(documentId: RdDocumentId): List<Editor> =
    openedEditors.filterKeys { it.documentId == documentId }.values.toList()

  companion object {
    /** The text control id an editor is bound under, while it is. */
    val textControlKey: Key<TextControlId> = Key.create("rdclient.textControlId")

    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendTextControlHost =
      session.getService(FrontendTextControlHost::class.java) ?: error("No text control host for $session")

    @JvmStatic
    fun getInstance(project: Project): FrontendTextControlHost = getInstance(project.getFrontendProjectSession().appSession)
  }
}

/** Told when an editor has been bound to its text control model, for as long as [lifetime] lasts. */
interface FrontendTextControlHostListener {
  fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {}

  companion object {
    @JvmField
    val TOPIC: Topic<FrontendTextControlHostListener> = Topic(FrontendTextControlHostListener::class.java)
  }
}
