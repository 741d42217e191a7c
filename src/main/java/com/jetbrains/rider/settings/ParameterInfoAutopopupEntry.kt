/*
 * Exposes the global parameter-info auto-popup setting as a PredefinedValue, so the same value is
 * returned for every project.
 */
package com.jetbrains.rider.settings

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue

class ParameterInfoAutopopupEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project): PredefinedValue =
        CodeInsightSettings.getInstance().AUTO_POPUP_PARAMETER_INFO.asPredefinedType()

}
