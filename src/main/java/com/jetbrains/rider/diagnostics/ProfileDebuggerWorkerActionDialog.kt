/*
 * Builds the dialog that edits one ProfilerArgs value. The constructor copies the incoming
 * arguments, or defaults when they are null, into mutable fields. The Kotlin UI DSL panel binds
 * its controls to those fields, and the caller reads the fields back after the dialog closes with
 * OK. The executable selector appears only when running from sources or a dev build, and it shares
 * globalToolInstalled and useGlobalTool with this dialog.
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
import com.jetbrains.rider.settings.RdClientDotnetBundle
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.ListCellRenderer

class ProfileDebuggerWorkerActionDialog(args: ProfilerArgs?, private val e: AnActionEvent, project: Project?) :
  DialogWrapper(project) {
  var kind = args?.kind
  var additionalArgs = args?.additionalArgs ?: ""
  /**
   * Starts false; the executable selector sets it after detecting an installed global tool, which
   * enables the global-tool radio button.
   */
  val globalToolInstalled = AtomicBooleanProperty(false)
  var useGlobalTool = args?.useGlobalTool ?: false

  init {
    title = RdClientDotnetBundle.message("action.ProfileDebuggerWorkerAction.text")
    // DialogWrapper.init() calls createCenterPanel, whose bindings read the fields above, so it
    // must run after they and the title are set.
    init()
  }

  override fun createCenterPanel(): JComponent {
    val isInternalMode = PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()

    // Kept in a variable so the executable selector can reset the panel it belongs to
    var ref: DialogPanel? = null
    ref = panel {
      row(RdClientDotnetBundle.message("dialog.self.profiling.type")) {
        // null is listed first so that no snapshot kind can be chosen; the renderer labels it as
        // disabled.
        comboBox(listOf(null, SnapshotKind.Timeline, SnapshotKind.Sampling, SnapshotKind.Tracing, SnapshotKind.Memory),
          renderer = ListCellRenderer<SnapshotKind?> { _, value, _, _, _ ->
            if (value == null) JLabel(RdClientDotnetBundle.message("dialog.self.profiling.type.disabled")) else JLabel(
              value.toString())
          }).bindItem(::kind)
      }

      if (isInternalMode) {
        // e.project must be non-null here; the callback reloads every bound control from the
        // fields, and ref is assigned before any button can invoke it.
        dotTraceExeSelector(e.project!!, globalToolInstalled, ::useGlobalTool, { ref?.reset() })
      }

      row(RdClientDotnetBundle.message("dialog.self.profiling.args")) {
        textField().bindText(::additionalArgs)
      }

      row {
        label(RdClientDotnetBundle.message("dialog.self.profiling.debuggerWorker.hint"))
      }
    }

    return ref
  }
}
