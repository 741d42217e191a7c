/*
 * Builds a TextControlTimestampModel from the text control id of the editor in the action's data
 * context. It returns null when there is no editor, and it switches to the top-level editor when
 * the given one has no id of its own.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageEditorUtil
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.TextControlTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.document.getTextControlId

@Suppress("unused")
class RiderTextControlTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // Declared as var so the editor can be swapped for its top-level host below.
        var e = dataContext.getData(CommonDataKeys.EDITOR) ?: return null

        // Fall back to the top-level editor when this editor has no text control id.
        val textControlId = e.getTextControlId()
        if (textControlId == null) {
            e = InjectedLanguageEditorUtil.getTopLevelEditor(e)
        }
        // The id is read again from whichever editor is now held; without the fallback this
        // repeats the earlier lookup.
        return TextControlTimestampModel(e.getTextControlId())
    }
}
