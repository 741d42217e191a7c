// Stand-in for the host's usage grouping actions: one toggle per grouping rule of the find-usages host; switching one
// keeps the choice in the host and tells the project's usage views that the rules changed.
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.Project
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import javax.swing.Icon

/** The backend's grouping rules, by priority. */
fun getRules(host: FindUsagesModel): List<RdUsageGroupingRule> = host.groupingRules.value.sortedBy { it.priority }

open class FrontendUsageGroupingAction(
  private val project: Project?,
  private val host: FindUsagesModel,
  val groupingRuleModel: RdUsageGroupingRule,
  icon: Icon?
) : ToggleAction(groupingRuleModel.text, null, icon) {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun isSelected(e: AnActionEvent): Boolean = host.groupingRulesState[groupingRuleModel.id] ?: groupingRuleModel.defaultState

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    host.groupingRulesState[groupingRuleModel.id] = state
    val project = project ?: e.project ?: return
    project.messageBus.syncPublisher(UsageFilteringRuleProvider.RULES_CHANGED).run()
  }
}
