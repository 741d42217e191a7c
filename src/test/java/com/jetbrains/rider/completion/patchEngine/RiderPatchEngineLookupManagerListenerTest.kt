/*
 * Checks that closing a lookup explicitly makes the front-end auto-popup host drop backend popup
 * requests made at the current document version, while a lookup that closes by itself drops
 * nothing. A newer document version lets requests through again. The project's session is inserted
 * by reflection at the head of the session manager's private list, so that the project's frontend
 * session resolves to it. The editor stub, the document stub and each request all read one mutable
 * version, so a single assignment moves all three together.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizerBase
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.CompletionPopupRequestData
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.completion.FrontendAutoPopupHost
import com.jetbrains.rdclient.document.putDocumentSynchronizer
import com.jetbrains.rdclient.document.putEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.completion.BoundEditorTestBase
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** The registered lookup-manager listener of the patch engine, and the backend's auto-popup it holds back. */
class RiderPatchEngineLookupManagerListenerTest : BoundEditorTestBase() {
  @Test
  fun `a lookup the user closes keeps the backend's auto-popup away until the document changes`() {
    // The listener acts only while this flag is on; it is reset in the finally block so that other
    // tests run with it off.
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      val editor = openBound("Words.cs", "class Counter {}\n")
      // the project's session opened with its solution, as the protocol host registers it at the start
      @Suppress("UNCHECKED_CAST")
      (ClientProjectSessionsManager::class.java.getDeclaredField("sessions").apply { isAccessible = true }
        .get(ClientProjectSessionsManager.getInstance(project)) as MutableList<ClientProjectSession>).add(0, createProjectSession(session, project, solution))
      val file = FileEditorManager.getInstance(project).selectedFiles.single()
      val id = TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab)
      editor.putUserData(FrontendTextControlHost.textControlKey, id)
      // Shared by both stubs and by each request built in requestPopup, so they never disagree on
      // the document version.
      var version = RdDocumentVersion(1, 0)
      editor.putEditorSynchronizer(object : EditorSynchronizerBase(session, pair.lifetime, id, RiderTextControlModel(null, CreationSide.Frontend, emptyArray()), editor) {
        // The editor version pairs the current document version with a fixed 1.
        override fun getVersion() = RdEditorVersion(version, 1)
        override fun receiveSelection(change: RdCaretModelChange) {}
      })
      editor.document.putDocumentSynchronizer(session, object : DocumentSynchronizer {
        override val document: Document get() = editor.document
        override val modelDocument = RdDocumentModel()
        override val documentLifetime: Lifetime get() = pair.lifetime
        // A getter and not a stored value, so the synchronizer reports whatever version the local
        // holds at the time.
        override val version get() = version
      })
      val controller = AutoPopupController.getInstance(project)
      // the request scheduled is taken on the UI thread at once, before the controller opens it
      fun requestPopup(): AutoPopupController.Request? {
        var taken: AutoPopupController.Request? = null
        EventQueue.invokeAndWait {
          // Each request carries the current version, so it is never stale because of its version;
          // only the hold left by a closed lookup can stop it.
          FrontendAutoPopupHost.getInstance().autoPopupRequested(EditorComponentId(id),
            CompletionPopupRequestData(true, null, project.getOrCreateRdProjectId(), CompletionMode.Basic, RdEditorVersion(version, 1)))
          taken = controller.takeRequest(editor)
        }
        return taken
      }
      // Shows a fresh lookup for the project's frontend session and hides it at once on the UI
      // thread; the argument says whether the user closed it.
      fun showAndHide(explicitly: Boolean) = EventQueue.invokeAndWait {
        LookupManagerImpl.getInstance(project).showLookup(LookupImpl(project.getFrontendProjectSession(), editor))
        LookupManagerImpl.getInstance(project).activeLookup!!.hideLookup(explicitly)
      }

      // a lookup that closes by itself holds nothing back
      showAndHide(false)
      // A non-null result means the request was scheduled, so an implicit close set no hold.
      assertNotNull(requestPopup())

      // the user's Escape holds the backend's popup back at this version of the document
      showAndHide(true)
      // Null: the explicit close holds requests back at document version (1, 0).
      assertNull(requestPopup())

      // Moving to (2, 0) changes the document version, the editor version and the next request at
      // once, and the hold recorded for (1, 0) no longer applies.
      version = RdDocumentVersion(2, 0)
      assertNotNull(requestPopup())
    } finally {
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
