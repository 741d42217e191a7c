/*
 * Adds a radio group that chooses between the bundled dotTrace executable and a global tool, bound
 * to a Boolean property where true selects the global tool. When the bundled button is first
 * shown, a background coroutine asks DotTraceGlobalTool for an installed version and sets
 * globalToolInstalled. That flag enables the global-tool button and swaps the install button for
 * the uninstall button. Both buttons run a modal progress task that receives the same flag, the
 * bound property and the panel reset callback.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.ui.launchOnShow
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool
import com.jetbrains.rider.services.runWithModalProgress
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.Dispatchers
import kotlin.reflect.KMutableProperty0

fun Panel.dotTraceExeSelector(project: Project,
                              globalToolInstalled: AtomicBooleanProperty,
                              useGlobalTool: KMutableProperty0<Boolean>,
                              resetPanel: () -> Unit): ButtonsGroup {
  // The radio buttons carry the values false for bundled and true for global tool; the trailing
  // bind maps the selected one onto useGlobalTool, using the boxed Boolean class.
  return buttonsGroup(RdClientDotnetBundle.message("dialog.self.profiling.executable.row")) {
    row {
      radioButton(RdClientDotnetBundle.message("dialog.self.profiling.executable.bundled"), false).apply {
        // Runs on Dispatchers.Default so that the version lookup stays off the UI thread; this
        // code only ever sets the flag to true.
        component.launchOnShow("ShowAvailableDotTraceGlobalTools", Dispatchers.Default) {
          if (DotTraceGlobalTool.getInstalledVersion() != null) {
            globalToolInstalled.set(true)
          }
        }
      }
    }

    // The left cell holds the global-tool radio button, disabled until a global tool is detected.
    twoColumnsRow({
                    radioButton(
                      RdClientDotnetBundle.message("dialog.self.profiling.executable.global.tool"),
                      true)
                      .enabledIf(globalToolInstalled)
                  }, {
                    // Visible only while globalToolInstalled is false, so exactly one of the two
                    // buttons shows at a time.
                    button(RdClientDotnetBundle.message("dialog.self.profiling.executable.global.tool.install.button")) {
                      runWithModalProgress(project,
                                           RdClientDotnetBundle.message(
                                             "dialog.self.profiling.executable.global.tool.install.modal.title"),
                                           true, { },
                                           ProfileDebuggerWorkerActionDotTraceExeSelectorClosure1x3x1x2(globalToolInstalled,
                                                                                                         useGlobalTool,
                                                                                                         resetPanel))
                    }.visibleIf(globalToolInstalled.not())
                    // Mirrors the install button: it is visible only while a global tool is
                    // detected, and its modal task receives the same three values.
                    button(RdClientDotnetBundle.message("dialog.self.profiling.executable.global.tool.uninstall.button")) {
                      runWithModalProgress(project,
                                           RdClientDotnetBundle.message(
                                             "dialog.self.profiling.executable.global.tool.uninstall.modal.title"),
                                           true, { },
                                           ProfileDebuggerWorkerActionDotTraceExeSelectorClosure1x3x2x2(globalToolInstalled,
                                                                                                         useGlobalTool,
                                                                                                         resetPanel))
                    }.visibleIf(globalToolInstalled)
                  })
  }.bind(useGlobalTool.toMutableProperty(), Boolean::class.javaObjectType)
}
