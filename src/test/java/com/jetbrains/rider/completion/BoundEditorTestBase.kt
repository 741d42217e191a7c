/*
 * Gives tests an editor whose text control and document are both bound over a protocol pair, the
 * two ends acting as front end and backend. openBound writes and opens the file, then calls
 * startSolution so the project has a solution and a protocol host. It then pairs text-control
 * models and document models under shared ids, and wires a synchronizer that carries edits both
 * ways. Last, it announces the bound editor to FrontendTextControlHostListener subscribers.
 * Subclasses drive the backend side through back, backDocument and backendEdit.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.backend.answerTextControlCompletion
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rdclient.document.putDocumentSynchronizer
import com.jetbrains.rdclient.document.putTextControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rider.document.FrontendDocumentSuppressor
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.editors.EditorSynchronizerWithTypingSession
import com.jetbrains.rd.ide.model.RiderTextBufferDocumentModel
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rider.projectView.SolutionInitializerService
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** An editor on a file of the solution, its text control bound to the backend's copy, its document kept in sync. */
abstract class BoundEditorTestBase : DocumentSyncTestBase() {
  /**
   * Backend end of the editor's text control; set on each openBound.
   */
  lateinit var back: RiderTextControlModel
  lateinit var solution: Solution
  /**
   * Backend copy of the document. backendEdit derives the new length from its current text:
   * replacing "C" with "Cup" in a 39-character text gives 39 - 1 + 3 = 41.
   */
  lateinit var backDocument: RiderTextBufferDocumentModel

  /** The backend putting text into its copy of the document, [old] at [offset] replaced by [new]. */
  fun backendEdit(offset: Int, old: String, new: String) =
    backDocument.text.fire(RdTextChange(RdTextChangeKind.Replace, offset, old, new, backDocument.text.currentText.length - old.length + new.length))

  /**
   * Needs the file to become the selected editor when opened. Its steps run in order: the solution
   * and protocol host first, then the service, models, synchronizer and announcement.
   */
  fun openBound(name: String, text: String): Editor {
    Files.writeString(sandbox.resolve("Sln").resolve(name), text)
    openFile(name)
    val manager = FileEditorManager.getInstance(project)
    val editor = manager.selectedTextEditor!!
    startSolution()
    // the client's text control host, which knows the editor by its text control id
    (session as ComponentManagerImpl).registerService(FrontendTextControlHost::class.java.name, FrontendTextControlHost::class.java.name)
    // The two models take the same id, each on its own side, and bind under the same "editor" key,
    // so they form the two ends of one model.
    val front = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    back = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    front.identify(pair.front.identity, RdId(95))
    back.identify(pair.back.identity, RdId(95))
    front.bind(pair.lifetime, pair.front, "editor")
    back.bind(pair.lifetime, pair.back, "editor")
    editor.putTextControlModel(front)
    // Built from the file path with index 0 in an editor tab; the same id goes to the
    // typing-session synchronizer and the bound-editor announcement.
    val id = TextControlId(RdFileDocumentId(manager.selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    editor.putUserData(FrontendTextControlHost.textControlKey, id)
    // the document's text kept equal to the backend's copy, as the document host joins them
    val frontDocument = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend)
    // Seeded with the editor's text before binding, so both copies start equal.
    frontDocument.text.reset(editor.document.text)
    // The backend copy is not the master side.
    backDocument = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend, isMaster = false)
    frontDocument.identify(pair.front.identity, RdId(96))
    backDocument.identify(pair.back.identity, RdId(96))
    frontDocument.bind(pair.lifetime, pair.front, "document")
    backDocument.bind(pair.lifetime, pair.back, "document")
    val file = manager.selectedFiles.single()
    // documentLifetime is overridden with the pair's lifetime, so synchronization ends when the
    // pair does.
    val synchronizer = object : TextBufferDocumentSynchronizer(session, editor.document, file, frontDocument, RdFileDocumentId(file.path), FrontendDocumentSuppressor()) {
      override val documentLifetime = pair.lifetime.lifetime
    }
    // Editor edits go through the synchronizer to the front model, and changes that arrive on the
    // front model come back through receiveDocumentChange.
    editor.document.addDocumentListener(synchronizer)
    frontDocument.text.advise(pair.lifetime, synchronizer::receiveDocumentChange)
    // Registering the synchronizer marks the document as bound; storing null later unbinds it.
    editor.document.putDocumentSynchronizer(session, synchronizer)
    EditorSynchronizerWithTypingSession.create(session, pair.lifetime, editor, id, front)
    // as the text control host tells its listeners once the editor is bound
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(pair.lifetime, session, id, front, editor)
    return editor
  }

  /** The solution the backend opened, put and stored as the start does; the project's protocol host over the pair. */
  fun startSolution(solution: Solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))) {
    // Stores the solution under key 1 of the front solution model and on the project. It also puts
    // a protocol host that reports the pair's front protocol, this project, the pair's lifetime
    // and the session.
    this.solution = solution
    pair.front.solutionModel.solutions[1] = solution
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    project.putUserData(ProtocolKeys.protocolHostKey, object : IProtocolHost {
      override val id = "test"
      override val protocol = pair.front
      override val project: IPropertyView<Project?> = Property(this@BoundEditorTestBase.project)
      override val projectFlow: StateFlow<Project?> = MutableStateFlow(this@BoundEditorTestBase.project)
      override val lifetime = pair.lifetime.lifetime
      override val session = this@BoundEditorTestBase.session
    })
  }
}
