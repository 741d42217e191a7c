// Stand-in for the host platform's DaemonCodeAnalyzerEx: the project's highlighting daemon, restarted for a file when
// what it shows changed. This host runs no highlighting passes of its own, so a restart is only logged.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzerEx private constructor() : com.intellij.codeInsight.daemon.DaemonCodeAnalyzer() {
  override fun restart(file: PsiFile, reason: Any) = LOG.debug("daemon restarted for ${file.name}: $reason")

  companion object {
    private val LOG = Logger.getInstance(DaemonCodeAnalyzerEx::class.java)
    private val KEY = Key.create<DaemonCodeAnalyzerEx>("DaemonCodeAnalyzerEx")

    @JvmStatic
    fun getInstanceEx(project: Project): DaemonCodeAnalyzerEx =
      synchronized(project) { project.getUserData(KEY) ?: DaemonCodeAnalyzerEx().also { project.putUserData(KEY, it) } }
  }
}
