/*
 * Supplies the C++ usage-highlighting setting for a project by reading the global
 * highlight-identifier-under-caret flag as a PredefinedValue, ignoring the project.
 */
package com.jetbrains.rider.settings

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue

class CppHighlightUsagesEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        CodeInsightSettings.getInstance().HIGHLIGHT_IDENTIFIER_UNDER_CARET.asPredefinedType()
}
