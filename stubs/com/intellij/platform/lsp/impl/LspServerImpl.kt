// Stand-in for the host platform's running LSP server: an LSP4J server proxy, initialized once, told of the files
// the IDE opens, and asked for signature help.
package com.intellij.platform.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

class LspServerImpl(val descriptor: LspServerDescriptor, private val server: LanguageServer) {
  private val capabilities = server.initialize(InitializeParams()).get(TIMEOUT_S, TimeUnit.SECONDS).capabilities
  private val openFiles = CopyOnWriteArraySet<VirtualFile>()

  val requestExecutor = RequestExecutor()

  fun isFileOpen(file: VirtualFile): Boolean = file in openFiles

  /** Tells the server [file] is open, with its text, once. */
  fun openFile(file: VirtualFile) {
    if (!openFiles.add(file)) return
    server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.url, "", 0, textOf(file))))
  }

  fun supportsSignatureHelp(file: VirtualFile): Boolean = capabilities.signatureHelpProvider != null && descriptor.isSupportedFile(file)

  fun getSignatureHelpTriggerCharacters(file: VirtualFile): List<String>? = capabilities.signatureHelpProvider?.triggerCharacters

  inner class RequestExecutor {
    /** The server's signature help at [offset] of [file], or null when it has none or does not answer in time. */
    fun getSignatureHelp(file: VirtualFile, offset: Int): SignatureHelp? {
      val before = textOf(file).take(offset)
      val position = Position(before.count { it == '\n' }, offset - (before.lastIndexOf('\n') + 1))
      return runCatching {
        server.textDocumentService.signatureHelp(SignatureHelpParams(TextDocumentIdentifier(file.url), position)).get(TIMEOUT_S, TimeUnit.SECONDS)
      }.getOrNull()
    }
  }

  private fun textOf(file: VirtualFile): String =
    FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray(), file.charset)

  private companion object {
    const val TIMEOUT_S = 10L
  }
}
