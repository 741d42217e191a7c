/*
 * Reports the completion filter for editor-browsable members as the name of its current value,
 * wrapped as a PredefinedValue. The project argument is unused.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rider.completion.RiderCodeCompletionExtraSettings

class EditorBrowsableProcessingEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        RiderCodeCompletionExtraSettings.instance.filterByEditorBrowsable.name.asPredefinedType()
}
