package com.jetbrains.rider.editors

import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import com.jetbrains.rd.backend.DocumentCopies
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.projectView.solution
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.TypeData
import com.jetbrains.rd.ide.model.typingAssistModel
import com.jetbrains.rider.editorActions.RiderTypedHandlersSupport
import com.jetbrains.rider.editorActions.WritableTypedHandler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** A file of a solution the backend stand-in serves, open in an editor: its binding follows the project model; the backend's transactions and typing reach it. */
@Timeout(60)
class EditorsSynchronizerTest {
  @TempDir
  lateinit var sandbox: Path

  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  private lateinit var project: ProjectImpl
  private lateinit var app: Path

  @BeforeEach
  fun open() {
    for (dir in listOf("config", "system", "log")) System.setProperty("idea.$dir.path", sandbox.resolve(dir).toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    val sln = sandbox.resolve("sln/App.sln")
    app = Files.createDirectories(sandbox.resolve("sln/App"))
    Files.writeString(sln, "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.writeString(app.resolve("App.csproj"), "<Project />")
    Files.writeString(app.resolve("Program.cs"), "class Program {}")
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(emptyList()) }
    val extra = Files.writeString(sandbox.resolve("extra.xml"), """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <fileType name="PLAIN_TEXT" implementationClass="${PlainTextFileType::class.java.name}" fieldName="INSTANCE" extensions="txt"/></extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    backend = Backend((launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend).wire.realWire.port).apply { start() }
    // the project opened as the launcher opens it
    project = ProjectImpl(sln)
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    (ProjectManager.getInstance() as ProjectManagerImpl).add(project)
    ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
    FrontendTextControlHost.getInstance(project).joinEditorsOf(project)
    launcher.descriptor.createProjectComponents(project)
    runBlocking { SolutionInitializerActivity().run(project) }
    awaitTrue("the project model in the workspace model") { itemId(app.resolve("Program.cs")) != null }
    EventQueue.invokeAndWait { FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Program.cs"))!!, true) }
  }

  @AfterEach
  fun close() {
    launcher.quit()
    backend.end(0, "test over")
  }

  private fun itemId(path: Path): Int? {
    var id: Int? = null
    EventQueue.invokeAndWait { id = WorkspaceModel.getInstance(project).getProjectModelEntities(path, project).singleOrNull()?.getId(project) }
    return id
  }

  private val editor get() = FileEditorManager.getInstance(project).selectedTextEditor!!

  @Test
  fun `a change of the project model binds an open document again to its project item`() {
    val documentId = editor.getTextControlId()!!.documentId as RdFrontendDocumentId
    val binding = RiderDocumentBindingService.getInstance(project)
    // the document's binding lost, then a file made in the project
    EventQueue.invokeAndWait {
      binding.updateProjectModelId(documentId, null)
      CommandProcessor.getInstance().executeCommand(project, {
        launcher.application.runWriteAction { LocalFileSystem.getInstance().findFileByNioFile(app)!!.createChildData(this, "Notes.txt") }
      }, "New file", null)
    }
    awaitTrue("the document bound to its project item again") { binding.getProjectModelId(documentId) == itemId(app.resolve("Program.cs")) }
  }

  @Test
  fun `a renamed open file keeps its editor and its document is bound to the new path`() {
    val documentId = editor.getTextControlId()!!.documentId as RdFrontendDocumentId
    val binding = RiderDocumentBindingService.getInstance(project)
    val itemId = itemId(app.resolve("Program.cs"))
    EventQueue.invokeAndWait {
      CommandProcessor.getInstance().executeCommand(project, {
        launcher.application.runWriteAction { LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Program.cs"))!!.rename(this, "Main.cs") }
      }, "Rename file", null)
    }
    awaitTrue("the document bound to the renamed file") { binding.tryGetPath(documentId) == app.resolve("Main.cs").toString() }
    assertEquals(itemId, binding.getProjectModelId(documentId))
    assertEquals("Main.cs", FileEditorManager.getInstance(project).selectedFiles.single().name)
    assertEquals("class Program {}", editor.document.text)
  }

  @Test
  fun `the changes of a transaction the backend commits reach the editor while the front end handles the commit`() {
    val id = editor.getTextControlId()!!.documentId
    val copies = DocumentCopies(backend.lifetime, backend.protocol) {}
    awaitTrue("the backend's copy") { copies.text(id) == "class Program {}" }
    val seen = mutableListOf<String>()
    EventQueue.invokeAndWait {
      project.solution.riderProjectDocumentOperationModel.committingTransaction.advise(backend.lifetime) { if (it != null) seen += editor.document.text }
    }
    val transaction = backend.protocol.solutionModel.solutions.values.single().riderProjectDocumentOperationModel.committingTransaction
    backend.protocol.scheduler.queue { transaction.set("Rename"); copies.edit(id, 6, "Program", "Main"); transaction.set(null) }
    awaitTrue("the commit handled") { seen.isNotEmpty() }
    assertEquals(listOf("class Main {}"), seen)
  }

  @Test
  fun `a key the backend's typing assist writes is typed by the backend in a synchronous call, not by the platform`() {
    ExtensionsAreaImpl.of(launcher.application).registerExtension(RiderTypedHandlersSupport.EP_NAME,
      ExtensionsAreaImpl.Entry(mapOf("language" to "C#", "implementationClass" to WritableTypedHandler::class.java.name, "order" to "first"), null))
    val id = editor.getTextControlId()!!.documentId
    val copies = DocumentCopies(backend.lifetime, backend.protocol) {}
    awaitTrue("the backend's copy") { copies.text(id) == "class Program {}" }
    val solution = backend.protocol.solutionModel.solutions.values.single()
    backend.protocol.scheduler.queue {
      (solution.typingAssistModel.emulateType as RdCall<TypeData, Unit?>).set { data -> copies.edit(id, 13, "", "${data.char})") }
      solution.solutionLifecycle.isReadyForTyping.set(true)
    }
    awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(13)
      TypedAction.getInstance().getHandler().execute(editor, '(', SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build())
      // the backend's typing is in the editor once the call returns
      assertEquals("class Program() {}", editor.document.text)
    }
  }
}
