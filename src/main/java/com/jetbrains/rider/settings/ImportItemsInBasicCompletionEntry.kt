/*
 * Reads the application-level option for importing items in basic completion and wraps it as a
 * PredefinedValue, whatever the project.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rider.completion.RiderCodeCompletionExtraSettings

class ImportItemsInBasicCompletionEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        RiderCodeCompletionExtraSettings.instance.importItemsInBasicCompletion.asPredefinedType()
}
