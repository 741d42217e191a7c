/*
 * Connects the generic IdeBackend to a project's solution and protocol, and decides for each
 * editor feature whether the frontend or the backend handles it. Action routing asks per-language
 * RiderActionSupportPolicy extensions, under a read action, and turns their strategy into an
 * ActionCallStrategy. Completion, auto-import, auto-popup and typed handlers each ask their own
 * support registry. During construction, project.solution is touched before the base constructor
 * runs, then actionsModel is read from the protocol, and then overrideActions runs in the init
 * block; the companion maps action ids in both directions.
 */
package com.jetbrains.rider.services

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.application
import com.intellij.util.containers.reverse
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.ActionsModel
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.actions.RiderActionCallStrategy
import com.jetbrains.rider.actions.RiderActionSupportPolicy
import com.jetbrains.rider.actions.RiderActionsSupport
import com.jetbrains.rider.completion.AutoPopupBackendSupportPolicy
import com.jetbrains.rider.completion.AutoPopupFrontendSupportPolicy
import com.jetbrains.rider.completion.ClientCompletionSupport
import com.jetbrains.rider.editorActions.FrontendTypedHandler
import com.jetbrains.rider.editorActions.RiderTypedHandlersSupport
import com.jetbrains.rider.editors.startOffset
import com.jetbrains.rider.intentions.AutoImportSupportPolicy
import com.jetbrains.rider.intentions.RiderAutoImportSupport
import com.jetbrains.rider.intentions.RiderAutoPopupSupport
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.VfsBackendRequester
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.util.idea.syncFromBackend

// the solution is touched before the base class is constructed
class RiderDefaultBackend(project: Project) : IdeBackend(project.also { it.solution }), VfsBackendRequester
{
    override val kind = "R#"
    // The solution is read from the project on each access instead of being stored, and the
    // protocol getter below does the same.
    override val solution get() = project.solution
    override val protocol get() = project.protocolHost.protocol

    override fun getActionCallStrategy(psiElement: PsiElement, backendActionId: String): ActionCallStrategy {
        // PSI is inspected only inside the read action; the chosen policy is then asked for its
        // strategy outside it. If no policy matches, or the policy returns null, the else branch
        // falls back to FrontendOnly.
        val callStrategy = application.runReadAction(Computable { findAvailablePolicy(psiElement, backendActionId) })?.getCallStrategy(psiElement, backendActionId)
        return when(callStrategy) {
            RiderActionCallStrategy.BACKEND_ONLY -> ActionCallStrategy.BackendOnly
            RiderActionCallStrategy.BACKEND_FIRST -> ActionCallStrategy.BackendFirst
            RiderActionCallStrategy.FRONTEND_FIRST ->ActionCallStrategy.FrontendFirst
            else -> ActionCallStrategy.FrontendOnly
        }
    }

    override fun isCompletionEnabled(editor: Editor): Boolean {
        // A document with no PSI file gives false, so completion for it is never treated as
        // backend-enabled.
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
        return ClientCompletionSupport.getInstance().backendCompletionEnabled(psiFile, editor.startOffset)
    }

    override fun isAutoImportEnabled(editor: Editor): Boolean {
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
        // Only the exact BACKEND policy counts; any other policy value gives false.
        return RiderAutoImportSupport.getPolicy(psiFile) == AutoImportSupportPolicy.BACKEND
    }


    // The offset defaults to the caret position, and the handler lookup's nullable result is
    // returned unchanged.
    fun getTypedHandler(editor: Editor, offset: Int = editor.caretModel.offset): FrontendTypedHandler? {
        return RiderTypedHandlersSupport.getTypeHandler(editor, offset)
    }

    override fun <TData, TResult> callSynchronously(endpoint: IRdCall<TData, TResult?>, data: TData, sessionLifetime: Lifetime): TResult? {
        // Blocking call: the wait is handed to syncFromBackend with this backend and the caller's
        // session lifetime.
        return endpoint.syncFromBackend(data, this, sessionLifetime)
    }

    fun getAutoPopupFrontendSupportPolicy(language: Language): AutoPopupFrontendSupportPolicy {
        // A language with no registered auto-popup support falls back to GENERIC_IJ on the
        // frontend side.
        return RiderAutoPopupSupport.forLanguage(language)?.frontendPolicy ?: AutoPopupFrontendSupportPolicy.GENERIC_IJ
    }

    fun getAutoPopupBackendSupportPolicy(language: Language): AutoPopupBackendSupportPolicy {
        // Unregistered languages get IGNORE_BACKEND, so backend auto-popup support is not used for
        // them.
        return RiderAutoPopupSupport.forLanguage(language)?.backendPolicy ?: AutoPopupBackendSupportPolicy.IGNORE_BACKEND
    }

    override val delegatedActionIds: Collection<String>
        get() {
            // A new list is built on every read, made of the base ids plus two more;
            // ShowSettingsAndFindUsages is also mapped below to FindUsagesAdvanced.
            return super.delegatedActionIds + listOf(
                "RearrangeCode",
                "ShowSettingsAndFindUsages")
        }


    private fun findAvailablePolicy(element: PsiElement, actionId: String): RiderActionSupportPolicy? {
        val language = PsiUtilCore.findLanguageFromElement(element)
        // The first extension whose isAvailable returns exactly true wins, so a null answer counts
        // as unavailable, and the order from allForLanguageOrAny sets priority.
        return RiderActionsSupport.extensions.allForLanguageOrAny(language).firstOrNull { it.isAvailable(element, actionId) == true }
    }

    // Kotlin runs property initializers and init blocks in declaration order, so this is set
    // before overrideActions runs in the init block below.
    val actionsModel: ActionsModel = protocol.actionsModel

    override fun isEscapeAvailable() : Boolean {
        // Escape is reported available only while the backend's escapeAvailability property holds
        // true.
        return actionsModel.escapeAvailability.hasTrueValue
    }

    // Always false, whatever the editor or element.
    override fun useIdeaAltEnterMenu(): Boolean = false

    init {
        overrideActions()
    }

    override fun renderCompletionItemDisplayName(displayName: CompletionPresentationModel, presentation: LookupElementPresentation) {
        // Expects at least one part; an empty parts list throws here before any presentation field
        // is set.
        val firstPart = displayName.parts[0]
        presentation.itemText = firstPart.text

        // If any part is bold or struck out, the later parts are joined onto the item text instead
        // of the tail. For example, parts "Foo" and bold "(int)" give item text "Foo(int)" in
        // bold, while plain parts give "Foo" with a grayed tail "(int)".
        val isBoldOrStrikeout = displayName.parts.any { it.fontStyle == FontStyle.Bold || it.effectStyle == EffectStyle.StrikeOut }

        for(part in displayName.parts.drop(1)) {

            val style = part.fontStyle
            if(isBoldOrStrikeout) {
                presentation.itemText += part.text
                // These flags are overwritten for each part, so the style of the last part wins
                // for the whole item text.
                presentation.isStrikeout = part.effectStyle == EffectStyle.StrikeOut
                presentation.isItemTextBold = style == FontStyle.Bold
            }
            else {
                // The true argument makes the tail text grayed.
                presentation.appendTailText(part.text, true)
            }
        }

        // This runs after the loop, so a struck-out first part sets strikeout even if a later part
        // cleared it. Both the effect style and the font style are checked.
        if(firstPart.effectStyle == EffectStyle.StrikeOut ||
                firstPart.fontStyle == FontStyle.Strikeout) {
            presentation.isStrikeout = true
        }

        // With a single part the loop body never runs, so bold for a lone bold part is applied
        // here.
        if(displayName.parts.size == 1 && displayName.parts[0].fontStyle == FontStyle.Bold) {
            presentation.isItemTextBold = true
        }
    }


    companion object {

        fun getInstance(project: Project): RiderDefaultBackend {
            // If the project's backend is some other IdeBackend subclass, this cast throws
            // ClassCastException.
            return IdeBackend.getInstance(project) as RiderDefaultBackend //actual backend instance is easier to work with
        }

        /**
         * Keys are IDE action ids and values are backend action ids. HighlightUsagesInFile and
         * FindUsagesInFile both map to HighlightUsages, so the reversed map below can keep only
         * one IDE id for that backend action.
         */
        val ideaToResharperActionsMap = mapOf(
            "RenameElement" to "Rename",
            "IntroduceVariable" to "IntroVariable",
            "Refactorings.QuickListPopupAction" to "RefactorThis",
            "Inline" to "InlineVariable",
            "MembersPullUp" to "PullUp",
            "MemberPushDown" to "PushDown",
            "CopyElement" to "CopyType",
            "CommentByBlockComment" to "BlockComment",
            "CommentByLineComment" to "RiderLineComment",
            "DelegateMethods" to "Generate.Delegating",
            "ImplementMethods" to "Generate.Implementations",
            "OverrideMethods" to "Generate.Overrides",
            "EditorMatchBrace" to "GotoBrace",
            "GotoRelated" to "GotoRelatedFiles",
            "GotoSuperMethod" to "GotoBase",
            "GotoImplementation" to "GotoInheritors",
            "HighlightUsagesInFile" to "HighlightUsages",
            "FindUsagesInFile" to "HighlightUsages",
            "InsertLiveTemplate" to "LiveTemplates.Insert",
            "MethodDown" to "GotoNextMember",
            "MethodUp" to "GotoPrevMember",
            "OptimizeImports" to "RiderOptimizeImports",
            "ExtractDelegate" to "ExtractClass",
            "ReformatCode" to "RiderReformatCode",
            "AutoIndentLines" to "RiderAutoIndentLines",
            "ParameterInfo" to "ParameterInfo.Show",
            "CopyReference" to "CopyFqn",
            "SurroundWithLiveTemplate" to "SurroundWith",
            "EditorCompleteStatement" to "CompleteStatement",
            "TypeHierarchy" to "Rider.TypeHierarchy.Browse",
            "QuickJavaDoc" to "ModernQuickDoc",
            "EditorCodeBlockStart" to "GotoCodeBlockStart",
            "EditorCodeBlockEnd" to "GotoCodeBlockEnd",
            "EditorCodeBlockStartWithSelection" to "GotoCodeBlockStartWithSelection",
            "EditorCodeBlockEndWithSelection" to "GotoCodeBlockEndWithSelection",
            "MoveStatementDown" to "MoveDown",
            "MoveStatementUp" to "MoveUp",
            "EditorEscape" to "Escape",
            "EditorSelectWord" to "ExtendSelection",
            "EditorUnSelectWord" to "ShrinkSelection",
            "EditorDelete" to "TextControl.Delete",
            "EditorEnter" to "TextControl.Enter",
            "EditorTab" to "TextControl.Tab",
            "EditorIndentSelection" to "IncreaseLineIndent",
            "EmacsStyleIndent" to "Reindent",
            "EditorUnindentSelection" to "TextControl.TabLeft",
            "EditorBackSpace" to "TextControl.Backspace",
            "EditorLeft" to "TextControl.Left",
            "EditorRight" to "TextControl.Right",
            "FileStructurePopup" to "GotoFileMember",
            "EditorPaste" to "TextControl.Paste",
            "EditorCopy" to "TextControl.Copy",
            "EditorCut" to "TextControl.Cut",
            "MoveElementLeft" to "MoveLeft",
            "MoveElementRight" to "MoveRight",
            "ShowSettingsAndFindUsages" to "FindUsagesAdvanced",
            "RiderBackendAction-EncapsulateField" to "EncapsulateField"
        )

        // actions events redirect from resharper to idea. For example CopyFqn -> CopyReference
        val resharperToIdeaActionsMap = ideaToResharperActionsMap.reverse()
    }
}
