// Stand-in for the host's "Collect Troubleshooting Information" and "Special Files and Folders" actions: they print what the registered collectors and special-path providers give (the host's dialogs are not rebuilt).
package com.intellij.ide.actions

import com.intellij.diagnostic.specialPaths.SpecialPathsProvider
import com.intellij.idea.HostConsole
import com.intellij.ide.troubleshooting.CompositeGeneralTroubleInfoCollector
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.troubleshooting.TroubleInfoCollector

class CollectTroubleshootingInformationAction : AnAction("Collect Troubleshooting Information") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    HostConsole.output.println(CompositeGeneralTroubleInfoCollector().collectInfo(project))
    TroubleInfoCollector.EP_SETTINGS.extensionList.forEach { HostConsole.output.println(it.collectInfo(project)) }
  }
}

class ShowSpecialPathsAction : AnAction("Special Files and Folders") {
  override fun actionPerformed(e: AnActionEvent) = SpecialPathsProvider.collectAll(e.project).forEach { HostConsole.output.println("${it.name}: ${it.path}") }
}
