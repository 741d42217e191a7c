/*
 * Captures the editor's active live template as a snapshot model for the backend. build reads the
 * text control id, the caret offset and the current variable number, and copies each given
 * variable with its value and range taken from the editor's template state. A template must be
 * active in the editor, because every templateState access asserts non-null.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.LiveTemplateSnapshotModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableRangeModel
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.document.getTextControlId

@RiderOnly
class FrontendLiveTemplateSnapshotBuilder(
    val editor: Editor,
    private val variables: List<LiveTemplateVariableModel>,
) {
    fun build(): LiveTemplateSnapshotModel {
        return LiveTemplateSnapshotModel(editor.getTextControlId()!!, editor.caretModel.offset,
            variables.map { snapshotVariable(it) }.toList(), templateState.currentVariableNumber)
    }

    /**
     * The variable's flags, macro, lookup items and focus behaviour are kept. A variable with no
     * value gets an empty string, and one with no range gets an empty range list.
     */
    private fun snapshotVariable(variable: LiveTemplateVariableModel): LiveTemplateVariableModel {
        return LiveTemplateVariableModel(
            variable.name,
            templateState.getVariableValue(variable.name)?.text ?: "", // todo: use TextResult
            variable.isStopAt,
            variable.isSkipOnStart,
            variable.isDiscardCompletion,
            listOfNotNull(templateState.getVariableRange(variable.name)?.toRangeModel()),
            emptyList(),
            variable.macro,
            variable.lookupItems,
            variable.focusBehaviour)
    }

    private fun TextRange.toRangeModel() = LiveTemplateVariableRangeModel(startOffset, endOffset)

    private val templateState
        get() = TemplateManagerImpl.getTemplateState(editor)!!
}
