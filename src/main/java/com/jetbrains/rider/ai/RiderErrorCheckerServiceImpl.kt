/*
 * Asks the backend error checker model to find syntax or semantic errors in a file, then turns
 * each reported offset into a line and column. A syntax check sends the modified file's full text
 * under the original file's path. A semantic check sends only the path and the text length. Both
 * run on Dispatchers.Default, read PSI inside a read action, and share calculateErrors, which
 * calls the findErrors endpoint.
 */
package com.jetbrains.rider.ai

import com.intellij.diff.util.LineCol
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.BackendError
import com.jetbrains.rd.ide.model.FindErrorsArgs
import com.jetbrains.rd.ide.model.FindSemanticErrorsArgs
import com.jetbrains.rd.ide.model.FindSyntaxErrorsArgs
import com.jetbrains.rd.ide.model.riderBackendErrorCheckerModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RiderErrorCheckerServiceImpl(private val cs: CoroutineScope) : RiderErrorCheckerService {
  override suspend fun findSyntaxErrors(project: Project, originalFile: PsiFile, modifiedFile: PsiFile): List<Error> {
    return withContext(Dispatchers.Default) {
      val fileText = readAction { modifiedFile.text }
      val args = FindSyntaxErrorsArgs(originalFile.virtualFile.path, fileText)
      calculateErrors(args, project, modifiedFile)
    }
  }

  override suspend fun findSemanticErrors(project: Project, file: PsiFile): List<Error> {
    return withContext(Dispatchers.Default) {
      val fileTextLength = readAction { file.textLength }
      val args = FindSemanticErrorsArgs(file.virtualFile.path, fileTextLength)
      calculateErrors(args, project, file)
    }
  }

  private suspend fun calculateErrors(
    args: FindErrorsArgs,
    project: Project,
    file: PsiFile
  ): List<Error> {
    val findErrorsEndpoint = project.solution.riderBackendErrorCheckerModel.findErrors
    val result = findErrorsEndpoint.startSuspending(args)
    // The trace check keeps the joined error text from being built when tracing is off.
    if (logger.isTraceEnabled) logger.trace("Errors (${args::class.java}) found: ${result.errors?.joinToString { it.text }}")

    // A null error list becomes an empty list; offsets map against the passed file's document, so
    // syntax error positions refer to the modified text.
    return result.errors?.map { it.toError(file.fileDocument) } ?: emptyList()
  }

  private fun BackendError.toError(document: Document): Error {
    val lineCol = LineCol.fromOffset(document, offset)
    return Error(lineCol.line, lineCol.column, text)
  }
}
