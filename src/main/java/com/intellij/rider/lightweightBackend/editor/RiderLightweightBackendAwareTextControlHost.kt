/*
 * Text control host that serves both the regular and the lightweight-backend app session. Its key
 * and lookup getters switch to lightweight-specific user-data keys when this host's session is a
 * lightweight one. This lets the two hosts keep separate text control ids, synchronizers and
 * closing flags on the same Editor. Each event handler first handles the event for this session.
 * Then, when the lightweight backend is enabled, it passes the same event to the text control host
 * of the linked lightweight session.
 */
package com.intellij.rider.lightweightBackend.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.util.Key
import com.intellij.rider.lightweightBackend.lightweightAppSession
import com.intellij.rider.lightweightBackend.isLightweightBackendAppSession
import com.intellij.rider.lightweightBackend.isLightweightBackendEnabled
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.editors.RiderTextControlHost

class RiderLightweightBackendAwareTextControlHost(
  session: ClientAppSession
) : RiderTextControlHost(session) {

  /**
   * These keys differ from the base keys, so one Editor can carry a value for each session kind
   * without one overwriting the other.
   */
  companion object {
    val lightweightTextControlSynchronizerKey = Key<EditorSynchronizer>("LightweightEditorSynchronizerKey")
    val isLightweightEditorClosingKey = Key<Boolean>("isLightweightEditorClosingKey")
  }

  override fun getTextControlKey(): Key<TextControlId> {
    return if (session.isLightweightBackendAppSession) lightweightTextControlIdKey
    else super.getTextControlKey()
  }

  override fun getTextControlSynchronizerKey(): Key<EditorSynchronizer> {
    return if (session.isLightweightBackendAppSession) lightweightTextControlSynchronizerKey
    else super.getTextControlSynchronizerKey()
  }

  override fun getEditorClosingKey(): Key<Boolean> {
    return if (session.isLightweightBackendAppSession) isLightweightEditorClosingKey
    else super.getEditorClosingKey()
  }

  override fun findTextControlFrom(event: EditorFactoryEvent): TextControlId? {
    // Reads the id stored under lightweightTextControlIdKey, the same key getTextControlKey
    // returns for lightweight sessions.
    return if (session.isLightweightBackendAppSession) event.editor.lightweightTextControlId
    else super.findTextControlFrom(event)
  }

  override fun editorCreated(event: EditorFactoryEvent) {
    // This session's handling always runs; the forwarding below is skipped when the lightweight
    // backend is disabled.
    editorCreatedFor(event)

    if (!isLightweightBackendEnabled()) return

    lightweightTextControlHost().editorCreatedFor(event)
  }

  fun editorReleased(event: EditorFactoryEvent) {
    editorReleasedFor(event)

    if (!isLightweightBackendEnabled()) return

    lightweightTextControlHost().editorReleasedFor(event)
  }


  fun removeClosedEditor(textControlId: TextControlId) {
    removeClosedEditorFor(textControlId)

    if (!isLightweightBackendEnabled()) return

    lightweightTextControlHost().removeClosedEditorFor(textControlId)
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    selectionChangedFor(event)

    if (!isLightweightBackendEnabled()) return

    lightweightTextControlHost().selectionChangedFor(event)
  }

  private fun lightweightTextControlHost(): RiderTextControlHost {
    // The !! throws when no lightweight session is linked. The cast throws ClassCastException if
    // that session's FrontendTextControlHost is not a RiderTextControlHost.
    val lightweightAppSession = session.lightweightAppSession!!
    return lightweightAppSession.service<FrontendTextControlHost>() as RiderTextControlHost
  }

  override fun createSynchronizer(textControlLifetime: Lifetime, editor: Editor, projectSession: ClientProjectSession?, session: ClientAppSession, textControlId: TextControlId, textControlModel: TextControlModel, textControlDisposable: Disposable): EditorSynchronizer {
    val result = super.createSynchronizer(textControlLifetime, editor, projectSession, session, textControlId, textControlModel, textControlDisposable)

    if (isLightweightBackendEnabled() && session.isLightweightBackendAppSession)
    {
      return result
    }
    return result
  }
}
