/*
 * Binds a solution under key 77 on the front side, attaches it to the project and waits until both
 * sides are bound. It then installs a findErrors handler on the back side and calls
 * RiderErrorCheckerService's syntax and semantic checks. For syntax arguments the handler returns
 * one error at the offset of "ab" in the text, with a message naming the file; for any other
 * arguments it returns a null list.
 */
package com.jetbrains.rider.ai

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.rd.ide.model.BackendError
import com.jetbrains.rd.ide.model.FindErrorsResult
import com.jetbrains.rd.ide.model.FindSyntaxErrorsArgs
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderBackendErrorCheckerModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.projectView.SolutionInitializerService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The backend's errors of a file come back with their offsets made lines and columns of the file's document. */
class RiderErrorCheckerServiceTest : DocumentSyncTestBase() {
  @Test
  fun `syntax errors of the text are placed by line and column and a file the backend cannot check has none`() {
    val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))
    pair.front.solutionModel.solutions[77] = solution
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    // The handler can only be set once the back side has the solution, so this waits for both
    // sides to be bound.
    awaitTrue("the model bound on both sides") { solution.riderBackendErrorCheckerModel.isBound && pair.back.solutionModel.solutions[77]?.isBound == true }
    pair.back.scheduler.queue {
      pair.back.solutionModel.solutions.getValue(77).riderBackendErrorCheckerModel.findErrors.set { args ->
        if (args is FindSyntaxErrorsArgs) FindErrorsResult(listOf(BackendError(args.text.indexOf("ab"), "in ${args.filePath.substringAfterLast('/')}")))
        else FindErrorsResult(null)
      }
    }
    val path = Files.writeString(sandbox.resolve("Sln/Errors.cs"), "// a\nclass ab {}\n")
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFile(path)!!)!!
    val service = project.service<RiderErrorCheckerService>()

    assertEquals(listOf(Error(1, 6, "in Errors.cs")), runBlocking { service.findSyntaxErrors(project, file, file) })
    // The handler's null error list comes back as an empty list.
    assertEquals(emptyList<Error>(), runBlocking { service.findSemanticErrors(project, file) })
  }
}
