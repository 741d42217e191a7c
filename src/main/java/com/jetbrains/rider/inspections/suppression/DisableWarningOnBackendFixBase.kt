package com.jetbrains.rider.inspections.suppression

import com.intellij.codeInsight.intention.FileModifier
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemDescriptorBase
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.util.idea.toRdTextRange
import com.jetbrains.rider.model.inspections.RdIdeaInspectionBackendSuppressionDataConstant

/**
 * The annotation lets the platform keep suppressionInfo as it is when it prepares this fix for
 * preview.
 */
abstract class DisableWarningOnBackendFixBase(private val actionName: String, @field:FileModifier.SafeFieldForPreview private val suppressionInfo: InspectionSuppressionInfo) : SuppressQuickFix {
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Only ProblemDescriptorBase exposes textRange here, so any other descriptor is logged and
        // the warning stays unsuppressed.
        if (descriptor !is ProblemDescriptorBase) {
            Logger.getInstance(DisableWarningOnBackendFixBase::class.java).warn("Got descriptor $descriptor, not ProblemDescriptorBase")
            return
        }
        if (descriptor.textRange == null) {
            Logger.getInstance(DisableWarningOnBackendFixBase::class.java).warn("TextRange of descriptor is null")
            return
        }

        // Find the editor to run the action from
        val element = descriptor.psiElement
        val file = element.containingFile ?: throw AssertionError("file != null")
        val fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(file.virtualFile)
        // If the file has no selected text editor, for example when it is not open, the fix
        // silently does nothing.
        if (fileEditor !is TextEditor)
            return

        // Use the range of the element that caused the warning as the basis
        val editor = fileEditor.editor
        // The range is read again into a local value because the earlier null check does not
        // smart-cast a property of another object.
        val textRange = descriptor.textRange ?: return

        // DisableWarningTimestampModelProvider reads DISABLE_INSPECTION_DATA from this context to
        // build its timestamp model, and without that key it returns null.
        val context = SimpleDataContext.builder()
            .add(CommonDataKeys.EDITOR, editor)
            .add(CommonDataKeys.PROJECT, project)
            .add(IdeaInspectionBackendSuppressionDataKeys.DISABLE_INSPECTION_DATA, RdIdeaInspectionBackendSuppressionDataConstant(textRange.toRdTextRange(), suppressionInfo.ideaToolId, suppressionInfo.resharperSeverityId))
            .build()

        val event = AnActionEvent.createFromDataContext("unknown", null, context)
        backendActionPerformed(actionName, event)
    }

    /**
     * Every context element is accepted, so the checks in applyFix are the only guard.
     */
    override fun isAvailable(project: Project, context: PsiElement) = true

    override fun isSuppressAll() = true
}
