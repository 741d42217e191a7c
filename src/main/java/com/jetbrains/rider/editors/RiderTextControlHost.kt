/*
 * Binds IDE editors to backend text controls and picks a synchronizer for each one based on the
 * model type: a typing-session synchronizer for RiderTextControlModel, or a patch-engine
 * synchronizer for PatchEngineTextControlModel. Editor creation runs in a coroutine on the EDT
 * that is bounded by both the service and editor lifetimes. Editor release records the document in
 * releasingEditors, and further work waits until backend sync finishes. Subscribing an editor to a
 * file rebinds other editors of the same file that carry a different project model element id.
 * Each bound editor stores that id in user data under projectModelIdKey.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.riderDocumentOperationModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rdclient.util.idea.toIOFile
import com.jetbrains.rider.document.RdCommandService
import com.jetbrains.rider.model.RdProjectFileDocumentId
import com.jetbrains.rider.util.idea.getStackTrace
import com.jetbrains.rider.util.idea.isRealDocument
import com.jetbrains.rider.util.idea.syncFromBackend
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.jetbrains.rd.util.lifetime.coroutineScope

open class RiderTextControlHost(session: ClientAppSession) : FrontendTextControlHost(session) {
  companion object {
    /**
     * Holds the projectModelElementId of the bound document; storeTextControlReference sets it and
     * clearTextControlReference resets it to null.
     */
    val projectModelIdKey = Key<Int>("ProjectModelIdKey")
    /**
     * Used only at trace level to log the stack trace each time an editor is released.
     */
    private val paranoidLogger = Logger.getInstance("#com.jetbrains.rider.editors@paranoid")
    internal val logger = logger<RiderTextControlHost>()
  }

  /**
   * Read from the session protocol on every access, so nothing is cached on the host.
   */
  internal val riderDocumentsOperationModel get() = session.protocol.riderDocumentOperationModel

  /**
   * Editors with no text control id return early; otherwise the document is unregistered before
   * bindEditor runs, so the editor gets a fresh binding instead of reusing the old registration.
   */
  fun rebindEditor(editor: Editor) {
    logger.trace("rebindEditor API...")
    val textControlId = editor.getTextControlId() ?: return
    FrontendDocumentHost.getInstance(session).unregisterDocument(textControlId.documentId)
    bindEditor(editor)
  }

  override fun subscribeForEditor(
    lifetime: Lifetime,
    projectSession: ClientProjectSession?,
    appSession: ClientAppSession,
    actualTextControlId: TextControlId,
    textControlToSubscribe: TextControlModel,
    editor: Editor
  ) {
    super.subscribeForEditor(lifetime, projectSession, session, actualTextControlId, textControlToSubscribe, editor)

    // Runs after the base subscription, so the newly subscribed editor is already in place when
    // same-file editors are compared against it.
    rebindSameFileEditors(actualTextControlId.documentId, editor)

    // EditorImpl editors tie the protocol-pumping permission to their own disposable; other
    // editors fall back to a disposable nested in the subscription lifetime.
    val disposable = (editor as? EditorImpl)?.disposable ?: lifetime.createNestedDisposable()
    IPermittedModalities.getInstance().allowPumpProtocolForComponent(editor.component, disposable)
  }

  /**
   * Any model type other than the two handled below throws through error(), so new model types
   * need a branch here.
   */
  override fun createSynchronizer(textControlLifetime: Lifetime,
                                  editor: Editor,
                                  projectSession: ClientProjectSession?,
                                  session: ClientAppSession,
                                  textControlId: TextControlId,
                                  textControlModel: TextControlModel,
                                  textControlDisposable: Disposable): EditorSynchronizer =
    when (textControlModel) {
      is RiderTextControlModel -> RiderEditorSynchronizerWithTypingSession.create(
        session,
        textControlLifetime, editor, textControlId, textControlModel)
      is PatchEngineTextControlModel -> {
        // The patch-engine editor synchronizer needs the document's synchronizer to be a
        // PatchEngineDocumentSynchronizer; any other kind fails with an IllegalStateException that
        // names the text control.
        val documentSynchronizer = editor.document.getDocumentSynchronizer(session) as? PatchEngineDocumentSynchronizer
                                   ?: error("Documents synchronizer of $textControlId is not PatchEngineDocumentSynchronizer")
        RiderPatchEngineEditorSynchronizer.create(
          session,
          textControlLifetime,
          textControlId,
          textControlModel,
          editor,
          documentSynchronizer,
          FrontendPatchEngineHost.getInstance(session).engine).also {
          if (textControlModel.creationSide == CreationSide.Frontend) {
            // An editor created on the frontend sends its initial carets/selections
            it.sendInitialCaretState()
          }
        }
      }
      else -> error("Unsupported text control model $textControlModel")
    }

  /**
   * For example, if the same path is open under projectModelElementId 1 and 2, subscribing the
   * editor for id 1 rebinds the editor for id 2, while editors with id 1 and the subscribing
   * editor itself stay untouched.
   */
  private fun rebindSameFileEditors(documentId: RdDocumentId, editor: Editor) {
    val fileDocId = documentId as? RdFileDocumentId
    if (fileDocId == null) {
      logger.trace("The editor $editor doesn't implement RdFileDocumentId")
      return
    }
    val file = fileDocId.filePath.toIOFile()
    if (!file.exists()) {
      logger.warn("file ${fileDocId.filePath} doesn't exist")
      return
    }
    val projectFileDocId = documentId as? RdProjectFileDocumentId
    if (projectFileDocId == null) {
      // A file-based id that is not a project-file id is logged as an error, not just skipped.
      logger.error("Invalid type ${documentId::class.java} of $documentId")
      return
    }

    // Matches are collected into a set first, so the loop over openedEditors finishes before any
    // rebind begins, and an editor is rebound at most once.
    val editorsToRebind = HashSet<Editor>()
    for ((control, anotherEditor) in openedEditors) {
      val anotherFileDocId = control.documentId as? RdFileDocumentId ?: continue
      // Other editors whose path is null or whose file no longer exists are skipped quietly.
      val anotherFile = anotherFileDocId.filePath?.toIOFile() ?: continue
      if (!anotherFile.exists()) continue
      val anotherProjectFileDocId = control.documentId as? RdProjectFileDocumentId ?: continue
      if (anotherFile == file && anotherProjectFileDocId.projectModelElementId != projectFileDocId.projectModelElementId
        && editor != anotherEditor) {
        editorsToRebind.add(anotherEditor)
      }
    }
    for (anotherEditor in editorsToRebind) {
      rebindEditor(anotherEditor)
    }
  }

  override fun editorCreated(event: EditorFactoryEvent) {
    editorCreatedFor(event)
  }

  fun editorCreatedFor(event: EditorFactoryEvent) {
    val project = AtomicReference<Project?>()
    // Editors with no project are ignored; the reference carries the project into the creation
    // closure.
    project.set(event.editor.project ?: return)
    // The coroutine is cancelled by whichever ends first, the service or the editor's disposable;
    // editors that are not EditorImpl are bounded only by the service lifetime.
    val editorLifetime = (event.editor as? EditorImpl)?.disposable?.createLifetime() ?: Lifetime.Eternal
    // UNDISPATCHED runs the closure on the calling thread up to its first suspension, then resumes
    // on the EDT with the modality that was current at creation.
    serviceLifetime.intersect(editorLifetime).coroutineScope.launch(
      Dispatchers.EDT + ModalityState.current().asContextElement(),
      CoroutineStart.UNDISPATCHED,
      RiderTextControlHostEditorCreatedForClosure(project, this, event))
  }

  fun editorReleasedFor(event: EditorFactoryEvent) {
    editorReleasedImpl(event)
  }

  // An editor whose text control was closed is dropped from this host
  fun removeClosedEditorFor(textControlId: TextControlId) {
    getEditor(textControlId)?.let(::unbindEditor)
  }

  // Base handling of a created editor, run from the creation coroutine
  internal fun superEditorCreated(event: EditorFactoryEvent) {
    super.editorCreated(event)
  }

  /**
   * With the patch engine enabled, the model starts without a selection; otherwise it is seeded
   * with the editor's current caret selection at SelectionVersion(0, 0).
   */
  override fun createModel(editorId: TextControlId,
                           editor: Editor,
                           textControlExtensions: Array<TextControlExtension>): TextControlModel =
    if (isPatchEngineEnabled()) {
      PatchEngineTextControlModel(null, CreationSide.Frontend, textControlExtensions)
    }
    else {
      RiderTextControlModel(null, CreationSide.Frontend, textControlExtensions).also {
        val initialSelection = SelectionRangeWithVersion(editor.caretModel.createSelectionRange(), SelectionVersion(0, 0))
        it.selection.set(initialSelection)
        logger.debug("Initial caret offset: ${initialSelection.selection.activePosition}. Initial selection: ${initialSelection.toDebugString()}")
      }
    }

  /**
   * Only an id whose projectId resolves to a project and whose kind is EditorTab is opened through
   * tryOpenTextEditorWithProjectModelId with an empty descriptor; every other case goes to the
   * base implementation.
   */
  override fun createEditor(textControlId: TextControlId, lifetime: Lifetime, activate: Boolean,
                            isViewer: Boolean): Editor? {
    val fileDocumentId = textControlId.documentId
    val projectId = textControlId.projectId
    val project = projectId?.toProject()
    when {
      project != null -> {
        // Checked before any opening path, including the EditorTab branch.
        assertCorrectContextForSharedFile(fileDocumentId, project)

        if (textControlId.kind == TextControlLocation.EditorTab) {
          return tryOpenTextEditorWithProjectModelId(textControlId, activate, RdOpenFileDescriptor(null))
        }
        return super.createEditor(textControlId, lifetime, activate, isViewer)
      }
    }
    return super.createEditor(textControlId, lifetime, activate, isViewer)
  }

  override fun editorReleasedImpl(event: EditorFactoryEvent) {
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace("Editor release reason:\n ${getStackTrace()}")
    }
    // Read before the base release runs, so the document is listed in releasingEditors while the
    // base release runs.
    val documentId = event.editor.getUserData(textControlKey)?.documentId
    if (documentId != null) {
      riderDocumentsOperationModel.releasingEditors.add(documentId)
    }
    super.editorReleasedImpl(event)

    // The follow-up closure waits until the current sync from the backend finishes, then runs in
    // the service lifetime scope with the captured event and document id.
    RiderBackendInteractionHelper.getInstance(session).onSyncFromBackendFinished(serviceLifetime) {
        serviceLifetime.coroutineScope.launch(
          block = RiderTextControlHostEditorReleasedImplClosure3x1(event, documentId, this@RiderTextControlHost))
    }
  }

  /**
   * single() throws unless there is exactly one project session; if the lifetime ends before the
   * backend answers, a fixed message is returned in place of the dump.
   */
  fun dumpBackendEditors(precisePaths: Boolean = false) = session.projectSessions.single().protocolModel.riderProjectDocumentOperationModel.dumpBackendTextControls.syncFromBackend(
    precisePaths, session,
    serviceLifetime) ?: "Lifetime of dumpBackendTextControls task has been terminated"

  override fun onTextControlClosed(editor: Editor) {
    // Editors whose document is not a real one are not reported as closed.
    if (!editor.isRealDocument()) return
    super.onTextControlClosed(editor)
  }

  override fun storeTextControlReference(editor: Editor, actualTextControlId: TextControlId) {
    super.storeTextControlReference(editor, actualTextControlId)

    // Only project-file document ids carry a projectModelElementId; for other ids the key is left
    // as it was.
    val localDocumentId = actualTextControlId.documentId as? RdProjectFileDocumentId ?: return
    editor.putUserData(projectModelIdKey, localDocumentId.projectModelElementId)
  }

  override fun clearTextControlReference(editor: Editor) {
    super.clearTextControlReference(editor)
    editor.putUserData(projectModelIdKey, null)
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    selectionChangedFor(event)
  }

  /**
   * The old editor's synchronizer is unselected before the new one is selected, so when both
   * events name the same editor it ends up selected. Non-text editors and editors with no
   * synchronizer are skipped.
   */
  fun selectionChangedFor(event: FileEditorManagerEvent) {
    super.selectionChanged(event)

    (event.oldEditor as? TextEditor)?.editor?.let {
      val sync = it.getEditorSynchronizer(session)
      sync?.isSelected = false
    }
    (event.newEditor as? TextEditor)?.editor?.let {
      val sync = it.getEditorSynchronizer(session)
      sync?.isSelected = true
    }
  }

  /**
   * The base open runs inside a command session only when the backend has a pending command;
   * otherwise it runs as a plain call.
   */
  override fun ensureEditorOpened(textControlId: TextControlId,
                                  lifetime: Lifetime,
                                  activate: Boolean,
                                  isViewer: Boolean): Editor? =
    RdCommandService.getInstance(session).startSessionIfThereIsCommandFromBackend {
      super.ensureEditorOpened(textControlId, lifetime, activate, isViewer)
    }
}
