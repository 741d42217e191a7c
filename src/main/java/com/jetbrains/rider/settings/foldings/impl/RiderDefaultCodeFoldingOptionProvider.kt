/*
 * Adds the .NET case-section folding checkboxes to the folding settings panel, bound to the shared
 * RiderDefaultCodeFoldingSettings instance given to the base provider. An indented child checkbox,
 * enabled only while the parent is ticked, chooses whether the fold includes the break statement.
 * The stored flags collapseCaseSections and collapseCaseSectionBodies encode one choice, and the
 * helpers below keep at most one of them true.
 */
package com.jetbrains.rider.settings.foldings.impl

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.layout.selected
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingOptionsProvider

class RiderDefaultCodeFoldingOptionProvider :
    RiderCodeFoldingOptionsProvider<RiderDefaultCodeFoldingSettings>(
        RiderDefaultCodeFoldingSettings.getInstance(),
        RiderSettingsBundle.message("folding.header.dotnet")
    ) {
    override fun Panel.appendCustomRows() {
        // Read by the child row's enabledIf, so the parent row must be built before the child row.
        lateinit var checkBox: JBCheckBox
        row {
            checkBox = checkBox(RiderSettingsBundle.message("RiderDefaultCodeFoldingOptionProvider.checkbox.switch.case.sections"))
                .bindSelected(
                    { isCaseSectionsCollapsed(settingsInstance) },
                    { setCaseSectionsCollapsed(settingsInstance, it) },
                ).component
        }
        indent {
            row {
                checkBox(RiderSettingsBundle.message("RiderDefaultCodeFoldingOptionProvider.checkbox.including.break.statement"))
                    .bindSelected(
                        { isIncludeBreakChecked(settingsInstance) },
                        { onIncludeBreakChanged(settingsInstance, it) },
                    ).enabledIf(checkBox.selected)
            }
        }
    }


    private fun isCaseSectionsCollapsed(foldAnything: RiderDefaultCodeFoldingSettings) =
        foldAnything.collapseCaseSections || foldAnything.collapseCaseSectionBodies

    private fun setCaseSectionsCollapsed(foldAnything: RiderDefaultCodeFoldingSettings, value: Boolean) {
        // Example: value true with the break included sets only collapseCaseSections, while value
        // false clears both flags.
        foldAnything.collapseCaseSections = value && foldAnything.includeBreakCheckboxState
        foldAnything.collapseCaseSectionBodies = value && !foldAnything.includeBreakCheckboxState
    }

    private fun isIncludeBreakChecked(foldBreak: RiderDefaultCodeFoldingSettings) =
        foldBreak.includeBreakCheckboxState

    private fun onIncludeBreakChanged(foldBreak: RiderDefaultCodeFoldingSettings, value: Boolean) {
        settingsInstance.includeBreakCheckboxState = value

        // When case sections are not collapsed the new choice is only remembered; otherwise the
        // true flag moves to match it.
        if (!isCaseSectionsCollapsed(settingsInstance)) return

        settingsInstance.collapseCaseSectionBodies = !value
        settingsInstance.collapseCaseSections = value
    }
}
