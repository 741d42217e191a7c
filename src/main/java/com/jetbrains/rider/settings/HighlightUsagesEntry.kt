/*
 * Returns the application-wide highlight-identifier-under-caret flag as a PredefinedValue. The
 * project argument is not consulted.
 */
package com.jetbrains.rider.settings

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue

class HighlightUsagesEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        CodeInsightSettings.getInstance().HIGHLIGHT_IDENTIFIER_UNDER_CARET.asPredefinedType()
}
