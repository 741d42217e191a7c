/*
 * Shows a dialog where the user picks a snapshot kind, the process to profile and extra arguments
 * before self-profiling starts. The combo boxes and text field are bound to the public fields, so
 * once the panel is applied the caller reads info, kind and additionalArgs from this object. In
 * development builds an extra selector also drives globalToolInstalled and useGlobalTool and gets
 * a callback that resets the panel.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.settings.RdClientDotnetBundle
import javax.swing.JComponent

class StartDotnetSelfProfilingActionActionPerformedDialogClosure internal constructor(private val processesToProfile: List<ProfiledProcessInfo>, private val e: AnActionEvent, project: Project?) : DialogWrapper(project) {
    /**
     * Defaults to the first process, so an empty processesToProfile makes construction throw
     * NoSuchElementException.
     */
    var info: ProfiledProcessInfo? = processesToProfile.first()
    var kind: SnapshotKind? = SnapshotKind.Sampling
    var additionalArgs: String = ""
    val globalToolInstalled = AtomicBooleanProperty(false)
    var useGlobalTool = false

    init {
        title = RdClientDotnetBundle.message("action.StartDotnetSelfProfilingAction.text")
        // DialogWrapper.init() must run after the title is set; it builds the UI by calling
        // createCenterPanel.
        init()
    }

    override fun createCenterPanel(): JComponent? {
        val isDevBuild = PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()

        // The variable is declared before it is assigned so that the selector's callback can refer
        // to the finished panel. Until then it is null, and the safe call does nothing.
        var panel: DialogPanel? = null
        panel = panel {
            row(RdClientDotnetBundle.message("dialog.self.profiling.type")) {
                @Suppress("DialogTitleCapitalization")
                comboBox(
                    listOf(
                        SnapshotKind.Sampling,
                        SnapshotKind.Timeline,
                        SnapshotKind.Memory
                    )
                ).bindItem(::kind)
            }

            // Executable selector is shown in development builds only
            if (isDevBuild) {
                // Uses the event's project with !!, which throws if the event has no project, even
                // though the constructor accepts a null project.
                dotTraceExeSelector(e.project!!, globalToolInstalled, ::useGlobalTool) { panel?.reset() }
            }

            row(RdClientDotnetBundle.message("dialog.self.profiling.process")) { comboBox(processesToProfile).bindItem(::info) }
            row(RdClientDotnetBundle.message("dialog.self.profiling.args")) {
                textField().bindText(::additionalArgs)
            }
        }


        // Values are written back to the bound fields only when this DialogPanel is applied;
        // reset() copies them from the fields back into the components.
        return panel
    }
}
