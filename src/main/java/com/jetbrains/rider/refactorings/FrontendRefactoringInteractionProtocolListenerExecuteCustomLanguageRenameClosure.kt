/*
 * Supports a file rename the backend asks for. Six references to RefactoringSettings rename flags
 * are each cast to a property of Any?, so one code path can read and write them all alike. A
 * Runnable then performs the rename: its processor picks the element to rename, and the renaming
 * itself happens inside a write action.
 */
package com.jetbrains.rider.refactorings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.refactoring.RefactoringSettings
import com.jetbrains.rider.model.refactorings.RenameFileRefactoringData
import kotlin.reflect.KMutableProperty1

// The rename settings a file rename for the backend overrides while it runs, in the order the listener gives their values.
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure =
  RefactoringSettings::RENAME_SEARCH_FOR_REFERENCES_FOR_FILE as KMutableProperty1<RefactoringSettings, Any?>
/**
 * The cast is unchecked, so a value set through this reference must still fit the setting's own
 * field type, or it fails when written.
 */
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure2 =
  RefactoringSettings::RENAME_SEARCH_IN_COMMENTS_FOR_FILE as KMutableProperty1<RefactoringSettings, Any?>
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure3 =
  RefactoringSettings::RENAME_SEARCH_FOR_TEXT_FOR_FILE as KMutableProperty1<RefactoringSettings, Any?>
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure4 =
  RefactoringSettings::RENAME_PREVIEW_USAGES as KMutableProperty1<RefactoringSettings, Any?>
/**
 * Like the others, this reference reads and writes the RefactoringSettings instance passed to it,
 * not a copy.
 */
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure5 =
  RefactoringSettings::RENAME_RELATED_DECLARATIONS as KMutableProperty1<RefactoringSettings, Any?>
@Suppress("UNCHECKED_CAST")
internal val FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameClosure6 =
  RefactoringSettings::RENAME_MATCHING_DECLARATION_FOR_FILE as KMutableProperty1<RefactoringSettings, Any?>

/** The rename itself, run as a command: the file (or what its processor renames for it) gets the new name, in a write action. */
internal class FrontendRefactoringInteractionProtocolListenerExecuteCustomLanguageRenameInlinedExecuteCommandDefaultClosure(
  private val psiFile: PsiFile,
  @Suppress("unused") private val project: Project,
  private val data: RenameFileRefactoringData,
  private val processor: RiderRenamePsiElementProcessorWrapper
) : Runnable {
  override fun run() {
    // Null from the processor means it has nothing to rename, so the run ends with no change. The
    // editor argument is null because no editor is involved here.
    val element = processor.substituteElementToRename(psiFile, null) ?: return
    // Changing PSI is allowed only inside a write action. The new name is taken as is from the
    // backend's request data.
    ApplicationManager.getApplication().runWriteAction(Runnable { processor.renameElement(element, data.newName) })
  }
}
