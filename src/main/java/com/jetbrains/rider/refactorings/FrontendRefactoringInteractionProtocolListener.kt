/*
 * Installs two protocol handlers for backend refactoring requests. One answers whether a file
 * holds a type declaration matching the file, which the rename processor can find. The other runs
 * a custom-language refactoring; only RenameFileRefactoringData is handled, and any other data is
 * reported as skipped. The rename overrides six RefactoringSettings properties and switches
 * project-model events to manual flushing. It then renames inside a command and returns the
 * collected project-model commands. The finally block restores both the flush strategy and the
 * settings on every exit path.
 */
package com.jetbrains.rider.refactorings

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import com.intellij.refactoring.RefactoringSettings
import com.intellij.refactoring.rename.RenameMatchingDeclarationInFileProcessor
import com.intellij.refactoring.rename.RenamePsiElementProcessorBase
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.refactorings.FrontendRefactoringInteractionModel
import com.jetbrains.rider.model.refactorings.RefactoringResult
import com.jetbrains.rider.model.refactorings.RenameFileRefactoringData
import com.jetbrains.rider.projectView.ProjectModelEventsFlushStrategy
import com.jetbrains.rider.projectView.ProjectModelEventsService
import java.nio.file.Path
import kotlin.reflect.KMutableProperty1

class FrontendRefactoringInteractionProtocolListener : SolutionExtListener<FrontendRefactoringInteractionModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FrontendRefactoringInteractionModel) {
    // set replaces whatever handler the model held, so only the most recent extensionCreated call
    // answers requests.
    model.hasTypeToRenameInFile.set { path -> hasTypeToRenameInFile(session, path) }
    model.executeCustomLanguageRefactoring.set { refactoringData ->
      when (refactoringData) {
        is RenameFileRefactoringData -> renameFile(session.project, refactoringData)
        else -> RefactoringResult.skipped()
      }
    }
  }

  private fun renameFile(project: Project, data: RenameFileRefactoringData): RefactoringResult {
    val projectModelEventsService = ProjectModelEventsService.getInstance(project)
    val settings = RefactoringSettings.getInstance()
    // This map holds the original value of every overridden property so the finally block can put
    // it back.
    val settingsToSave = mutableMapOf<KMutableProperty1<RefactoringSettings, Any?>, Any?>()
    // temporarily override the rename settings, restored in finally
    mapOf<KMutableProperty1<RefactoringSettings, Any?>, Any?>(
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure to true,
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure2 to data.changeTextOccurrences,
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure3 to data.changeTextOccurrences,
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure4 to false,
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure5 to false,
      FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure6 to data.renameType
    )
      .forEach {
        // The old value is read before the write, so restoring in finally undoes exactly these six
        // overrides.
        settingsToSave[it.key] = it.key.get(settings)
        it.key.set(settings, it.value)
      }
    try {
      // Manual flushing lets the commands produced by the rename be gathered and returned at the
      // end through getCommandsAndClear, rather than flushed with the default strategy.
      projectModelEventsService.changeStrategy(ProjectModelEventsFlushStrategy.Manual)
      // These early returns sit inside try, so a missing file still goes through the finally block
      // that restores strategy and settings.
      val virtualFile = VfsUtil.findFile(Path.of(data.filePath), true) ?: return RefactoringResult.skipped()
      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return RefactoringResult.skipped()

      // The wrapped processor is used here both for substitution and for the command, whereas
      // hasTypeToRenameInFile uses the unwrapped one.
      val refactoringPsiElementProcessor = RiderRenamePsiElementProcessorWrapper(RenamePsiElementProcessorBase.forPsiElement(psiFile))
      val substitutedElement = refactoringPsiElementProcessor.substituteElementToRename(psiFile, null)
                               ?: return RefactoringResult.skipped()
      // The rename itself runs in the closure object, which receives the file, project, request
      // data and wrapped processor; the command name and group id are passed as null.
      CommandProcessor.getInstance().executeCommand(
        null,
        FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameInlinedExecuteCommandDefaultClosure(psiFile, project, data, refactoringPsiElementProcessor),
        null,
        null
      )
      return RefactoringResult.success(projectModelEventsService.getCommandsAndClear())
    } catch (e: Exception) {
      return RefactoringResult.failed()
    } finally {
      projectModelEventsService.changeStrategy(ProjectModelEventsFlushStrategy.Default)
      // Settings are restored only after the flush strategy has been reset to Default.
      settingsToSave.forEach { (field, value) -> field.set(settings, value) }
    }
  }
  
  companion object {
    /**
     * All three conditions must hold. If substitution succeeds but the processor is not a
     * RenameMatchingDeclarationInFileProcessor, or it finds no matching declaration, the answer is
     * false.
     */
    private fun hasTypeToRenameInFile(session: ClientProjectSession, path: String): Boolean {
      val virtualFile = VfsUtil.findFile(Path.of(path), true) ?: return false
      val psiFile = PsiManager.getInstance(session.project).findFile(virtualFile) ?: return false
      val renamePsiElementProcessor = RenamePsiElementProcessorBase.forPsiElement(psiFile)
      val substitutedElementToRename = renamePsiElementProcessor.substituteElementToRename(psiFile, null)
      return substitutedElementToRename != null &&
             renamePsiElementProcessor is RenameMatchingDeclarationInFileProcessor &&
             renamePsiElementProcessor.findMatchingDeclaration(psiFile) != null
    }
  }
}
