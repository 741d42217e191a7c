/*
 * Specializes the typing-session editor synchronizer. When it opens an editor, it suppresses
 * protocol message pumping on every frontend session for as long as the open takes. It then sends
 * editor-tab text controls through the project-model-id open path and every other kind through the
 * base behavior. After the base handling of visibility and focus requests from the model, it
 * updates the local focused and visible flags. Instances come only from create, which calls init
 * right after construction.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.jetbrains.rd.util.lifetime.using
import com.jetbrains.rd.util.lifetime.coroutineScope

internal class RiderEditorSynchronizerWithTypingSession private constructor(session: ClientAppSession,
                                                                            textControlLifetime: Lifetime,
                                                                            editor: Editor,
                                                                            textControlId: TextControlId,
                                                                            editorModel: RiderTextControlModel
) : EditorSynchronizerWithTypingSession(session, textControlLifetime, editor, textControlId, editorModel) {


  override fun openEditor(focus: Boolean, descriptor: RdOpenFileDescriptor) {
    // The suppression, and any coroutine launched in this lifetime's scope, are tied to a lifetime
    // that ends when this block returns, which is after the editor has been opened.
    Lifetime.using { lifetime ->
      application.getFrontendSessions().forEach { frontendSession ->
        runCatching {
          frontendSession.protocol.scheduler.asRdDispatcher.suppressPumping(lifetime)
          if (isPatchEngineEnabled()) {
            // With the patch engine enabled, the coroutine starts undispatched, so it runs on the
            // calling thread until it first suspends.
            lifetime.coroutineScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED, TextControlUtilsSuspendProtocolProcessingCookieClosure1x1x1(frontendSession))
          }
        }.getOrLogException(Logger.getInstance(ClientSessionsManager::class.java))
      }

      // Only EditorTab controls are opened by project model id; any other location falls back to
      // the base implementation.
      if (textControlId.kind == TextControlLocation.EditorTab) {
        tryOpenTextEditorWithProjectModelId(textControlId, focus, descriptor)
      }
      else {
        super.openEditor(focus, descriptor)
      }
    }
  }

  override fun receiveVisibleRequestFromModel() {
    super.receiveVisibleRequestFromModel()
    // A visibility request leaves the editor visible but not focused.
    setFocused(false)
    setVisible(true)
  }

  override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) {
    super.receiveFocusRequestFromModel(descriptor)
    // A focus request sets only the focused flag and leaves visibility as the base handling set
    // it.
    setFocused(true)
  }

  companion object {
    /**
     * The constructor is private, so this is the only way to build an instance, and init is always
     * called before the instance is returned.
     */
    fun create(session: ClientAppSession,
               textControlLifetime: Lifetime,
               editor: Editor,
               textControlId: TextControlId,
               editorModel: RiderTextControlModel
    ): EditorSynchronizerWithTypingSession =
      RiderEditorSynchronizerWithTypingSession(session, textControlLifetime, editor, textControlId, editorModel).also { it.init() }
  }
}
