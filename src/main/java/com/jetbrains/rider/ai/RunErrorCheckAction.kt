/*
 * Logs the syntax and semantic errors that RiderErrorCheckerService finds in the file of the
 * action's context. It launches a coroutine in the current thread's scope, runs both searches one
 * after the other, and logs the count and joined text of each result.
 */
package com.jetbrains.rider.ai

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.launch

private val actionLogger = Logger.getInstance(RunErrorCheckAction::class.java)

class RunErrorCheckAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // Returns quietly when the event has no project or no PSI file, so nothing is searched or
        // logged.
        val project: Project = e.project ?: return
        val currentFile: PsiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return

        currentThreadCoroutineScope().launch {
            val service = project.service<RiderErrorCheckerService>()

            val syntaxErrors = service.findSyntaxErrors(project, currentFile, currentFile)
            val semanticErrors = service.findSemanticErrors(project, currentFile)

            actionLogger.info("Syntax errors in ${currentFile.name} (${syntaxErrors.size}): ${syntaxErrors.joinToString { it.text }}")
            actionLogger.info("Semantic errors in ${currentFile.name} (${semanticErrors.size}): ${semanticErrors.joinToString { it.text }}")
        }
    }
}
