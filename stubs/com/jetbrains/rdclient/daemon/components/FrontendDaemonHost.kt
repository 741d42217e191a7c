// Stand-in for the host client's daemon host of a project: restarts the analysis of the project's open documents, the
// backend's (whose markup is invalidated until it comes anew), the front end's, or both.
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rdclient.daemon.DaemonKind

class FrontendDaemonHost private constructor(private val project: Project) {
  fun restart(kind: DaemonKind, reason: String) {
    val editors = EditorFactory.getInstance().allEditors.filter { it.project == project }
    if (kind != DaemonKind.Frontend) {
      editors.mapNotNull { FrontendMarkupHost.getMarkupContributor(it)?.markupAdapter?.markupModel }.distinct()
        .forEach { it.daemon.state.set(BackendDaemonStateEnum.INVALIDATED) }
    }
    if (kind != DaemonKind.Backend) {
      editors.mapNotNull { PsiDocumentManager.getInstance(project).getPsiFile(it.document) }.distinct()
        .forEach { DaemonCodeAnalyzerEx.getInstanceEx(project).restart(it, reason) }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FrontendDaemonHost = FrontendDaemonHost(project)
  }
}
