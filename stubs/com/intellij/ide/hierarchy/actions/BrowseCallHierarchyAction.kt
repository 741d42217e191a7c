// Stand-in for the host platform's Call Hierarchy action: the call hierarchy provider that finds a target in the context opens its browser in the hierarchy tool window.
package com.intellij.ide.hierarchy.actions

import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

class BrowseCallHierarchyAction : AnAction("Call Hierarchy") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
    // each provider is asked for its target once: a backend's asking starts a session
    for (provider in LanguageExtension<HierarchyProvider>("com.intellij.callHierarchyProvider").allForLanguageOrAny(file.language))
      provider.getTarget(e.dataContext)?.let { return run { BrowseHierarchyActionBase.createAndAddToPanel(project, provider, it) } }
  }
}
