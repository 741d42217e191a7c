// Stand-in for the host platform's FileBreadcrumbsCollector (project extension com.intellij.fileBreadcrumbsCollector):
// the crumbs of a file at an offset, and when to compute them again.
package com.intellij.codeInsight.breadcrumbs

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.breadcrumbs.Crumb

abstract class FileBreadcrumbsCollector {
  abstract fun handlesFile(virtualFile: VirtualFile): Boolean

  abstract fun computeCrumbs(virtualFile: VirtualFile, document: Document, offset: Int, forcedShown: Boolean?): Iterable<Crumb>

  /** Calls [changesHandler] whenever the crumbs of [file] in [editor] may have changed, until [disposable] goes. */
  abstract fun watchForChanges(file: VirtualFile, editor: Editor, disposable: Disposable, changesHandler: Runnable)

  companion object {
    private val EP_NAME = ExtensionPointName.create<FileBreadcrumbsCollector>("com.intellij.fileBreadcrumbsCollector")

    /** The project's first collector that handles [file]. */
    @JvmStatic
    fun findBreadcrumbsCollector(project: Project, file: VirtualFile?): FileBreadcrumbsCollector? =
      file?.let { f -> EP_NAME.getExtensionList(project).firstOrNull { it.handlesFile(f) } }
  }
}
