// Stand-in for the host platform's LSP server manager (a project service): the project's running servers, each told
// of the files opened in editors that it supports.
package com.intellij.platform.lsp.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class LspServerManagerImpl(private val project: Project) {
  private val servers = CopyOnWriteArrayList<LspServerImpl>()

  init {
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) = servers.forEach { openIfSupported(it, file) }
    })
  }

  /** Starts [descriptor]'s server, reached through [server], and tells it of the supported files open now. */
  fun startServer(descriptor: LspServerDescriptor, server: LanguageServer): LspServerImpl {
    val impl = LspServerImpl(descriptor, server)
    servers.add(impl)
    FileEditorManager.getInstance(project).openFiles.forEach { openIfSupported(impl, it) }
    return impl
  }

  fun getServersWithThisFileOpen(file: VirtualFile): List<LspServerImpl> = servers.filter { it.isFileOpen(file) }

  private fun openIfSupported(server: LspServerImpl, file: VirtualFile) {
    if (server.descriptor.isSupportedFile(file)) server.openFile(file)
  }

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): LspServerManagerImpl = project.getService(LspServerManagerImpl::class.java)
  }
}
