/*
 * End-to-end test of parameter info backed by a language server. An in-process fake server is
 * started for .ts files. When a trigger character is typed in an opened .ts file, the editor asks
 * that server for signature help and shows the answer in the parameter info popup. The fake server
 * records the text of each file it is told was opened, and answers every signature request with a
 * single signature whose active parameter depends on the caret column.
 */
package com.intellij.platform.lsp.impl.parameterInfo

import com.intellij.codeInsight.hint.ParameterInfoController
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ParameterInformation
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureInformation
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files
import java.util.concurrent.CompletableFuture

/** A language server's signature help, asked for when a trigger character is typed, shows as parameter info. */
class LspParameterInfoTest : DocumentSyncTestBase() {
  /** Offers `foo(int a, int b)`; the active parameter is the second one past column 5, as a server counting commas would. */
  private class Server : LanguageServer, TextDocumentService {
    /**
     * Text of each opened document, in order of didOpen calls.
     */
    val opened = mutableListOf<String>()

    override fun initialize(params: InitializeParams) =
      CompletableFuture.completedFuture(InitializeResult(ServerCapabilities().apply { signatureHelpProvider = SignatureHelpOptions(listOf("(", ",")) }))
    override fun shutdown() = CompletableFuture.completedFuture<Any>(null)
    override fun exit() {}
    override fun getTextDocumentService() = this
    override fun getWorkspaceService(): WorkspaceService? = null
    override fun didOpen(params: DidOpenTextDocumentParams) { opened.add(params.textDocument.text) }
    override fun didChange(params: DidChangeTextDocumentParams) {}
    override fun didClose(params: DidCloseTextDocumentParams) {}
    override fun didSave(params: DidSaveTextDocumentParams) {}
    override fun signatureHelp(params: SignatureHelpParams): CompletableFuture<SignatureHelp> {
      val signature = SignatureInformation("foo(int a, int b)", null as String?, listOf(ParameterInformation("int a"), ParameterInformation("int b")))
      // Active parameter 1 when the column is past 5, otherwise 0. Only the position's column is
      // checked, not its line.
      return CompletableFuture.completedFuture(SignatureHelp(listOf(signature), 0, if (params.position.character > 5) 1 else 0))
    }
  }

  @Test
  fun `typing a trigger character shows the server's signature with the current parameter marked`() {
    // The second line is "foo(1". Offset 6 is just after the 1, because the leading newline takes
    // offset 0.
    Files.writeString(sandbox.resolve("Sln/app.ts"), "\nfoo(1\n")
    val server = Server()
    // Only files with the ts extension go to this server, so the C# file opened next is never
    // reported to it.
    LspServerManagerImpl.getInstanceImpl(project).startServer(object : LspServerDescriptor(project, "TS") {
      override fun isSupportedFile(file: VirtualFile) = file.extension == "ts"
    }, server)
    openFile("Program.cs")
    openFile("app.ts")
    // Exactly one didOpen is expected, carrying the .ts file's text as written.
    assertEquals(listOf("\nfoo(1\n"), server.opened)

    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The caret move and the typed comma run on the event dispatch thread through invokeAndWait,
    // so both are done before waiting starts.
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(6)
      // After the comma, the line reads "foo(1," with the caret at column 6. That is past 5, so
      // the server marks the second parameter.
      TypedAction.getInstance().getHandler().execute(editor, ',', SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build())
    }
    // The request and the popup are asynchronous, so the test polls until a controller with text
    // exists.
    awaitTrue("the parameter info") { ParameterInfoController.existing(editor)?.text != null }
    // The active parameter is shown wrapped in b tags in the popup text.
    assertEquals("foo(int a, <b>int b</b>)", ParameterInfoController.existing(editor)!!.text)
  }
}
