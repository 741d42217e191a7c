package com.jetbrains.rider.ai

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** An error the backend found in a file: where (line and column, from 0) and what. */
data class Error(val line: Int, val column: Int, val text: String)

/** Asks the backend for the errors of a file: syntax errors of a changed text, or semantic errors of the file as it is. */
interface RiderErrorCheckerService {
  suspend fun findSyntaxErrors(project: Project, originalFile: PsiFile, modifiedFile: PsiFile): List<Error>
  suspend fun findSemanticErrors(project: Project, file: PsiFile): List<Error>
}
