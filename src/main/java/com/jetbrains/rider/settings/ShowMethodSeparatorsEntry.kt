/*
 * Returns the application-wide show-method-separators flag from the daemon analyzer settings as a
 * PredefinedValue, the same for any project.
 */
package com.jetbrains.rider.settings

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue

class ShowMethodSeparatorsEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        DaemonCodeAnalyzerSettings.getInstance().SHOW_METHOD_SEPARATORS.asPredefinedType()
}
