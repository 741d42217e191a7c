/*
 * Intention offered only when the primary caret lies within a documentation render item; invoking
 * it toggles that item's rendering. Both checks locate the item through tryFindDocRenderItem.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class RdDotnetInlineDocToggleAction : IntentionAction {
    /**
     * Runs outside a write action, since it acts on the editor's render item rather than on
     * document text.
     */
    override fun startInWriteAction(): Boolean = false

    override fun getFamilyName(): String = text

    override fun getText(): String = ActionsBundle.message("action.ToggleRenderedDocPresentation.text")

    override fun isAvailable(project: Project, editor: Editor?, psiFile: PsiFile?): Boolean {
        // A null editor gives a null offset, which makes the lookup return null and hides the
        // intention.
        val offset = editor?.caretModel?.primaryCaret?.offset
        val item = tryFindDocRenderItem(editor, offset)
        return item != null
    }

    override fun invoke(project: Project, editor: Editor?, psiFile: PsiFile?) {
        val offset = editor?.caretModel?.primaryCaret?.offset
        val item = tryFindDocRenderItem(editor, offset)
        item?.toggle()
    }
}
