// Stand-in for the host client's lookups of an editor's text control id and synchronizer.
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.client.getFrontendProjectSession

private val EDITOR_SYNCHRONIZER = Key.create<EditorSynchronizer>("rdclient.editorSynchronizer")

/** The key an editor carries its synchronizer under. */
val editorSynchronizerKey: Key<EditorSynchronizer> get() = EDITOR_SYNCHRONIZER

/** The id the editor is bound under, null while it is not bound. */
fun Editor.getTextControlId(): TextControlId? = getUserData(FrontendTextControlHost.textControlKey)

val Editor.textControlId: TextControlId? @JvmName("textControlIdOf") get() = getTextControlId()

/** The synchronizer of the bound editor. */
fun Editor.getEditorSynchronizer(): EditorSynchronizer? = getUserData(EDITOR_SYNCHRONIZER)

/** The synchronizer of the editor when it is bound for [session]. */
fun Editor.getEditorSynchronizer(session: ClientAppSession): EditorSynchronizer? =
  getEditorSynchronizer()?.takeIf { FrontendTextControlHost.getInstance(session).getEditor(it.textControlId) === this }

val Editor.editorSynchronizer: EditorSynchronizer? @JvmName("editorSynchronizerOf") get() = getEditorSynchronizer()

/** Records [synchronizer] as the editor's until it is removed (null). */
fun Editor.putEditorSynchronizer(synchronizer: EditorSynchronizer?) = putUserData(EDITOR_SYNCHRONIZER, synchronizer)

/** The id this document is bound under for [session], null while it is not bound. */
fun com.intellij.openapi.editor.Document.getDocumentId(session: ClientAppSession): com.jetbrains.rd.ide.model.RdDocumentId? =
  FrontendDocumentHost.getInstance(session).openedDocuments.entries.firstOrNull { it.value.document === this }?.key

fun com.intellij.openapi.editor.Document.getDocumentId(project: com.intellij.openapi.project.Project): com.jetbrains.rd.ide.model.RdDocumentId? =
  getDocumentId(project.getFrontendProjectSession().appSession)

/** The character at [offset] of the document's text. */
fun com.intellij.openapi.editor.Document.getCharAt(offset: Int): Char = immutableCharSequence[offset]
