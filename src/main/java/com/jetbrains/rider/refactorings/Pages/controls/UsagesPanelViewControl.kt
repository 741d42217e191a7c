/*
 * Binds a backend usages panel model to a RefactoringUsageView and returns the view's component.
 * Each batch added to the model's usage list is converted and appended in its own coroutine. That
 * coroutine's Job is queued on an unbounded channel, which is passed with the view to the closure
 * launched at bind time. Exclude and include actions in the view go back to the model as
 * setChecked and setUnchecked signals carrying usage indexes, and merged usages are expanded. When
 * the lifetime ends, any running search in the view is cancelled.
 */
package com.jetbrains.rider.refactorings.Pages.controls

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.usages.Usage
import com.intellij.usages.UsageViewPresentation
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rdclient.usages.FrontendMergeableUsage
import com.jetbrains.rdclient.usages.FrontendUsageBase
import com.jetbrains.rdclient.usages.createUsage
import com.jetbrains.rider.model.refactorings.BeUsagesPanel
import com.jetbrains.rider.model.refactorings.CheckBoxesState
import com.jetbrains.rider.refactorings.Pages.components.RefactoringUsageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import javax.swing.JComponent

class UsagesPanelViewControl : ViewBinder<BeUsagesPanel> {

  override fun bind(viewModel: BeUsagesPanel, lifetime: Lifetime): JComponent {
    val project = viewModel.projectId.toProject()
    val view = RefactoringUsageView(project, createPresentation(), emptyArray(), null)
    // Unlimited capacity means trySend in onUsagesAdded does not fail for lack of space while the
    // channel is open.
    val usageCollector = Channel<Job>(Channel.UNLIMITED)
    val content = viewModel.content
    // Launched in the lifetime's coroutine scope, so it is cancelled together with the binding.
    lifetime.coroutineScope.launch(block = UsagesPanelViewControlBindClosure(usageCollector, view))
    lifetime.onTermination {
      cancelSearch(view)
    }
    view.component.minimumSize = JBUI.size(400, 300)
    // Advising the change signal applies only later changes. The view keeps its initial enabled
    // state until the model's value first changes.
    viewModel.enabled.change.advise(lifetime) { setViewEnabled(view, it) }
    content.items.advise(lifetime) { onUsagesAdded(usageCollector, lifetime, view, content, project, it) }
    // The exclude listener is attached only when checkboxes are shown. Its disposable is nested in
    // the lifetime, so it is removed on termination.
    if (viewModel.checkBoxesState != CheckBoxesState.Hidden)
      view.addExcludeListener(lifetime.createNestedDisposable()) { usages, isExclude -> setUsagesChecked(viewModel, usages, isExclude) }
    view.component.alignmentX = JComponent.LEFT_ALIGNMENT
    return view.component
  }

  private fun createPresentation(): UsageViewPresentation {
    val presentation = UsageViewPresentation()
    presentation.tabName = ""
    presentation.tabText = ""
    presentation.toolwindowTitle = ""
    // Tab and window titles are left empty.
    presentation.isOpenInNewTab = true
    return presentation
  }

  private fun cancelSearch(view: RefactoringUsageView) {
    view.cancelCurrentSearch()
  }

  private fun setViewEnabled(view: RefactoringUsageView, isEnabled: Boolean) {
    view.component.isEnabled = isEnabled
  }

  private fun onUsagesAdded(usageCollector: Channel<Job>, lifetime: Lifetime, view: RefactoringUsageView, list: RdUsageList, project: Project, it: IViewableList.Event<*>) {
    // The list is expected to send only Add events here, each carrying a batch of backend usages.
    @Suppress("UNCHECKED_CAST")
    val added = it as IViewableList.Event.Add<List<RdUsageBase>>
    // The Job covers the whole batch. Every RdUsageBase is turned into a frontend usage, the batch
    // is appended in bulk, and the Job completes only after that append has been joined.
    usageCollector.trySend(lifetime.coroutineScope.launch {
      added.newValue.map { usage ->
        createUsage(usage, list, project)
      }.let { usages ->
        view.appendUsagesInBulk(usages).join()
      }
    })
  }

  /**
   * Usages that are not FrontendUsageBase are skipped. For a mergeable usage, each merged usage is
   * reported before the usage itself, so a usage with two merged entries fires three signals.
   */
  private fun setUsagesChecked(panel: BeUsagesPanel, usages: MutableSet<out Usage>, isExclude: Boolean) {
    usages.forEach {
      if (it !is FrontendUsageBase) return@forEach
      if (it is FrontendMergeableUsage && it.mergedUsages != null)
        it.mergedUsages!!.forEach { usage -> setUsageChecked(usage, panel, isExclude) }
      setUsageChecked(it, panel, isExclude)
    }
  }

  /**
   * isExclude false fires setChecked with the usage's index, and true fires setUnchecked.
   */
  private fun setUsageChecked(it: FrontendUsageBase, panel: BeUsagesPanel, isExclude: Boolean) {
    if (!isExclude)
      panel.setChecked.fire(it.index)
    else
      panel.setUnchecked.fire(it.index)
  }
}
