/*
 * Routes the global inlay-hints on/off switch to one of two stores: for a real project it reads
 * and writes the protocol settings model, and for the default project it uses the platform's own
 * provider switch. Reads and writes take the same branch, so a value set in one store is always
 * read back from that store.
 */
package com.jetbrains.rider.inlayHints

import com.intellij.codeInsight.hints.InlayHintsProviderSwitch
import com.intellij.codeInsight.hints.InlayHintsSwitch
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.protocol.protocol

class RiderInlayHintsSwitch() : InlayHintsSwitch {
    private val ideaSwitch = InlayHintsProviderSwitch()

    /**
     * An unset protocol value counts as enabled.
     */
    override fun isEnabled(project: Project): Boolean =
            if (!project.isDefault) project.protocol.settingsModel.inlayHintsEnabled.valueOrDefault(true) else ideaSwitch.isEnabled(project)

    override fun setEnabled(project: Project, value: Boolean) {
        if (!project.isDefault)
        {
            val settingsModel = project.protocol.settingsModel
            // Compares against the same default of true, so a write happens only when the
            // requested value differs from what callers currently see.
            if (value != settingsModel.inlayHintsEnabled.valueOrDefault(true))
            {
                settingsModel.inlayHintsEnabled.set(value)
            }
        }
        else
        {
            ideaSwitch.setEnabled(project, value)
        }
    }
}
