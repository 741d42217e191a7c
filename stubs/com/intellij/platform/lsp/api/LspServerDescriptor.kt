// Stand-in for the host platform's LspServerDescriptor: which files a language server serves, and how the IDE uses it.
package com.intellij.platform.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization

abstract class LspServerDescriptor(val project: Project, val presentableName: String) {
  open val lspCustomization: LspCustomization = LspCustomization()

  abstract fun isSupportedFile(file: VirtualFile): Boolean
}
