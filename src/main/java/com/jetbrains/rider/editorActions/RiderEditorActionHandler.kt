/*
 * Runs editor actions through the frontend when the patch engine is on and through the inherited
 * path otherwise. It also gates the backend path per caret: the global customization switch and
 * the Rider trait must both allow it. The final answer then comes from a registered
 * customization's frontendUpdate, or from the inherited frontendUpdate when none is found.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rdclient.actions.base.EditorActionHandlersCustomization
import com.jetbrains.rdclient.actions.base.FrontendEditorActionHandler
import com.jetbrains.rdclient.actions.base.findCustomization
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rider.actions.base.RiderActionTrait

open class RiderEditorActionHandler(frontendId: String, baseHandler: EditorActionHandler) : FrontendEditorActionHandler(frontendId, baseHandler), RiderActionTrait {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        if (isPatchEngineEnabled()) {
            // With the patch engine on, the action always goes to the frontend path, whatever
            // backendIsEnabledForCaret would say.
            executeOnFrontend(editor, caret, dataContext)
        }
        else {
            super.doExecute(editor, caret, dataContext)
        }
    }

    override fun backendIsEnabledForCaret(
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext
    ): Boolean {
        if (!EditorActionHandlersCustomization.getInstance().isEnabled) return false
        if (!super<RiderActionTrait>.backendIsEnabledForCaret(editor, caret, dataContext)) return false
        // A customization registered for frontendId overrides the default answer. The inherited
        // frontendUpdate is used only when no customization is found.
        return dataContext.findCustomization(frontendId)?.frontendUpdate(frontendId, dataContext, null, "unknown")
               ?: super.frontendUpdate(frontendId, dataContext, null, "unknown", null)
    }

}
