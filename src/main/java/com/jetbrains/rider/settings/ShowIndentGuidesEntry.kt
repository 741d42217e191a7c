/*
 * Returns whether indent guides are shown, read from application-wide editor settings, as a
 * PredefinedValue. The project parameter is unused.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.PredefinedValue

class ShowIndentGuidesEntry : (Project) -> PredefinedValue {
    override fun invoke(project: Project) =
        EditorSettingsExternalizable.getInstance().isIndentGuidesShown.asPredefinedType()
}
