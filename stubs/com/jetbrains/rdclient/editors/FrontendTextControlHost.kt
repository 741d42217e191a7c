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
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.putEditorSynchronizer
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.putTextControlModel
import java.util.concurrent.ConcurrentHashMap

open class FrontendTextControlHost(val session: ClientAppSession) : LifetimedService() {
  /** The bound editors by their text control id: the live editors that carry an id. */
  val openedEditors: Map<TextControlId, Editor>
    get() = EditorFactory.getInstance().getAllEditors().mapNotNull { e -> e.getUserData(getTextControlKey())?.let { it to e } }.toMap()

  val editors: Collection<Editor> get() = openedEditors.values
  val editorsIds: Set<TextControlId> get() = openedEditors.keys

  fun getEditor(textControlId: TextControlId): Editor? = openedEditors[textControlId]

  private val bindings = ConcurrentHashMap<Editor, LifetimeDefinition>()

  /** A created editor of a project is bound to a text control of its document. */
  open fun editorCreated(event: EditorFactoryEvent) {
    if (event.editor.project != null) bindEditor(event.editor)
  }

  /** The key an editor carries its text control id under, for this host's session. */
  open fun getTextControlKey(): Key<TextControlId> = textControlKey

  /** The key an editor carries its synchronizer under, for this host's session. */
  open fun getTextControlSynchronizerKey(): Key<EditorSynchronizer> = com.jetbrains.rdclient.document.editorSynchronizerKey

  /** The key marking an editor whose text control is being closed, for this host's session. */
  open fun getEditorClosingKey(): Key<Boolean> = editorClosingKey

  /** The text control id of the editor the event is about, null when it has none for this host. */
  open fun findTextControlFrom(event: EditorFactoryEvent): TextControlId? = event.editor.getUserData(getTextControlKey())

  /** A released editor's binding ends. */
  open fun editorReleasedImpl(event: EditorFactoryEvent) {
    if (findTextControlFrom(event) == null) return
    unbindEditor(event.editor)
  }

  /** Ends the editor's binding: its synchronizer and id are dropped. */
  fun unbindEditor(editor: Editor) {
    val definition = bindings.remove(editor) ?: return
    editor.putUserData(getEditorClosingKey(), true)
    onTextControlClosed(editor)
    definition.terminate()
    clearTextControlReference(editor)
    editor.putUserData(getEditorClosingKey(), null)
  }

  /**
   * Binds [editor] to a text control of its document, in the next free tab of that document: the model is made, the editor
   * carries its id, the synchronizer keeps both equal until the editor is released.
   */
  fun bindEditor(editor: Editor) {
    val project = editor.project ?: return
    val documentId = editor.document.getDocumentId(session) ?: FrontendDocumentHost.getInstance(session).bindDocument(editor.document)
    val projectSession = runCatching { project.getFrontendProjectSession() }.getOrNull()
    val taken = openedEditors.keys.filter { it.documentId == documentId }.map { it.tabIndex }.toSet()
    val id = TextControlId(documentId, generateSequence(0) { it + 1 }.first { it !in taken }, TextControlLocation.EditorTab)
    val definition = serviceLifetime.createNested()
    bindings.put(editor, definition)?.terminate()
    val model = createModel(id, editor, emptyArray())
    // the model among the text controls the backend sees, and on the editor, while it is bound
    val textControls = session.protocol.documentsOperationModel.textControls
    textControls[id] = model
    editor.putTextControlModel(model)
    definition.onTermination { textControls.remove(id, model); editor.putTextControlModel(null) }
    storeTextControlReference(editor, id)
    subscribeForEditor(definition, projectSession, session, id, model, editor)
    // the backend's requests to open completion by itself in it go to the client's auto-popup host
    model.completionModel.completionPopupRequest.advise(definition) {
      com.jetbrains.rdclient.completion.FrontendAutoPopupHost.getInstance().autoPopupRequested(com.jetbrains.rd.ide.model.EditorComponentId(id), it)
    }
    // the backend's markup of the document, shown while both last
    session.protocol.documentsOperationModel.markups.view(definition) { markupLifetime, markupOf, markup ->
      if (markupOf == documentId) com.jetbrains.rdclient.daemon.components.FrontendMarkupHost.attachMarkup(markupLifetime, project, editor.document, session, markup)
    }
    val synchronizer = createSynchronizer(definition, editor, projectSession, session, id, model, definition.createNestedDisposable("text control $id"))
    editor.putUserData(getTextControlSynchronizerKey(), synchronizer)
    definition.onTermination { editor.putUserData(getTextControlSynchronizerKey(), null) }
  }

  /** Tells the listeners that the editor is bound. */
  open fun subscribeForEditor(lifetime: Lifetime, projectSession: ClientProjectSession?, appSession: ClientAppSession,
                              actualTextControlId: TextControlId, textControlToSubscribe: TextControlModel, editor: Editor) {
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(lifetime, appSession, actualTextControlId, textControlToSubscribe, editor)
  }

  /** The synchronizer of a bound editor; the host's own editors have none of their own kind. */
  open fun createSynchronizer(textControlLifetime: Lifetime, editor: Editor, projectSession: ClientProjectSession?,
                              session: ClientAppSession, textControlId: TextControlId, textControlModel: TextControlModel,
                              textControlDisposable: Disposable): EditorSynchronizer =
    error("No editor synchronizer for $textControlModel")

  /** The model of a text control made on this side. */
  open fun createModel(editorId: TextControlId, editor: Editor, textControlExtensions: Array<TextControlExtension>): TextControlModel =
    RiderTextControlModel(null, CreationSide.Frontend, textControlExtensions)

  /** Opens the text control's file in an editor of its project. */
  open fun createEditor(textControlId: TextControlId, lifetime: Lifetime, activate: Boolean, isViewer: Boolean): Editor? {
    val project = textControlId.projectId?.toProjectOrNull() ?: return null
    val file = AppLevelIdeBackend.getInstance().findVirtualFile(textControlId.documentId) ?: return null
    return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, -1), activate)
  }

  /** The editor bound to the text control, opened when there is none yet. */
  open fun ensureEditorOpened(textControlId: TextControlId, lifetime: Lifetime, activate: Boolean, isViewer: Boolean): Editor? =
    getEditor(textControlId) ?: createEditor(textControlId, lifetime, activate, isViewer)

  /** Called before a bound editor's binding ends. */
  open fun onTextControlClosed(editor: Editor) {}

  open fun storeTextControlReference(editor: Editor, actualTextControlId: TextControlId) {
    editor.putUserData(getTextControlKey(), actualTextControlId)
  }

  open fun clearTextControlReference(editor: Editor) {
    editor.putUserData(getTextControlKey(), null)
  }

  /** Told when the selected editor of a project changes. */
  open fun selectionChanged(event: FileEditorManagerEvent) {}

  /**
   * Joins the editors of [project] to the backend, as the client layer does once the project's session is up (the launcher
   * calls it): an editor created on a file that no binding policy keeps unbound has its document bound ([FrontendDocumentHost.bindDocument]) and goes to
   * [editorCreated]; a released one goes to [editorReleasedImpl], and its document is unregistered with its last editor;
   * the changes of the selected editor go to [selectionChanged]. Until the service ends.
   */
  fun joinEditorsOf(project: Project) {
    val disposable = serviceLifetime.createNestedDisposable("editors of $project")
    EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) {
        if (event.editor.project !== project || FileDocumentManager.getInstance().getFile(event.editor.document) == null) return
        // the registered binding policies are asked in turn: the first that answers YES or NO decides (UNSURE from all binds)
        if (FrontendTextControlBindingPolicy.EP_NAME.extensionList.asSequence().map { it.shouldBind(event.editor) }
            .firstOrNull { it != com.intellij.util.ThreeState.UNSURE } == com.intellij.util.ThreeState.NO) return
        FrontendDocumentHost.getInstance(session).bindDocument(event.editor.document)
        this@FrontendTextControlHost.editorCreated(event)
      }

      override fun editorReleased(event: EditorFactoryEvent) {
        if (event.editor.project !== project) return
        editorReleasedImpl(event)
        val document = event.editor.document
        if (EditorFactory.getInstance().getEditors(document, project).isEmpty()) {
          document.getDocumentId(session)?.let { FrontendDocumentHost.getInstance(session).unregisterDocument(it) }
        }
      }
    }, disposable)
    project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) = this@FrontendTextControlHost.selectionChanged(event)
    })
  }

  /** The bound editors of the document [documentId], in every tab. */
  fun getEditorsIds(documentId: RdDocumentId): List<Editor> =
    openedEditors.filterKeys { it.documentId == documentId }.values.toList()

  companion object {
    /** The text control id an editor is bound under, while it is. */
    val textControlKey: Key<TextControlId> = Key.create("rdclient.textControlId")
    private val editorClosingKey: Key<Boolean> = Key.create("rdclient.editorClosing")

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
