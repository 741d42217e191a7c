/*
 * Opens Rider's settings dialog. Two overloads create the project's settings view model and then
 * delegate to the base class. The by-name overload collects non-empty configurable groups, expands
 * them and picks the first configurable that matches the name. It then asks the settings dialog
 * factory for a dialog anchored to a parent registered through withParentComponent, or else for a
 * project dialog with or without a preselected page. Every showSettingsDialog overload logs
 * exceptions instead of propagating them.
 */
package com.jetbrains.rider.settings

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.openapi.options.newEditor.SettingsDialogFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.ui.update.UiNotifyConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

class RiderShowSettingsUtilImpl : ShowSettingsUtilImpl() {
  companion object {
    /**
     * Shared by all instances and holds one parent at a time, so a later withParentComponent call
     * replaces an earlier one.
     */
    private var parentComponent: Component? = null

    fun withParentComponent(lifetime: Lifetime, parent: Component) {
      parentComponent = parent
      // When the lifetime ends the field is set to null, whichever parent it holds at that moment.
      lifetime.onTermination(::clearParentComponent)
    }

    private fun clearParentComponent() {
      parentComponent = null
    }

    private fun selectReSharperTab(configurable: Configurable, s: String) {
      // The cast throws for any other configurable type; the only caller checks the type first. A
      // page name missing from the map selects no tab.
      with(configurable as RiderCodeStyleConfigurableWrapper)
      {
        reSharperPagesMap[s]?.let { selectTab(it) }
      }
    }
  }

  fun findConfigurableByName(project: Project?, nameToSelect: String): Configurable? {
    val projectOrDef = project ?: ProjectManager.getInstance().defaultProject
    // Groups with no configurables are dropped before expansion, and the first match in expanded
    // order wins when names repeat.
    return SearchUtil.expand(ShowSettingsUtilImpl.getConfigurableGroups(projectOrDef, true)
      .toList()
      .filter { it -> it.configurables.any() }
      .toTypedArray())
      .findMatchingConfigurable(nameToSelect)
  }

  private fun List<com.intellij.openapi.options.Configurable>.findMatchingConfigurable(s: String) = firstOrNull { c ->
    val wrapper = c as? ConfigurableWrapper
    s.equals(c.displayName, true) ||
      s.equals(wrapper?.id, true) ||
      wrapper?.configurable?.hasReSharperPageId(s) == true ||
      c.hasReSharperPageId(s)
  }

  override fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    // Errors are logged rather than rethrown, so a failing settings page does not reach the
    // caller.
    try {
      SettingsViewModelHost.getOrCreate(project)
      super.showSettingsDialog(project, *groups)
    }
    catch (e: Exception) {
      Logger.getInstance(RiderShowSettingsUtilImpl::class.java).error(e)
    }
  }

  override fun showSettingsDialog(project: Project?, nameToSelect: String) {
    try {
      val projectOrDef = project ?: ProjectManager.getInstance().defaultProject
      val groups = ShowSettingsUtilImpl.getConfigurableGroups(projectOrDef, true).toList()
        .filter { it -> it.configurables.any() }.toTypedArray()

      val selectedConfigurable = SearchUtil.expand(groups).findMatchingConfigurable(nameToSelect)

      val parent = parentComponent
      val dlg = when {
        // A registered parent is used only when a page matched; with no match the dialog opens for
        // the project with nothing preselected.
        parent != null && selectedConfigurable != null -> SettingsDialogFactory.getInstance().create(parent, "SettingsEditor", selectedConfigurable, true, false)
        selectedConfigurable != null -> SettingsDialogFactory.getInstance().create(projectOrDef, groups, selectedConfigurable, null)
        else -> SettingsDialogFactory.getInstance().create(projectOrDef, groups, null, null)
      }

      if (selectedConfigurable is RiderCodeStyleConfigurableWrapper) {
        UiNotifyConnector.doWhenFirstShown(dlg.contentPane) {
          selectReSharperTab(selectedConfigurable, nameToSelect)
        }
      }
      dlg.show()
    }
    catch (e: Exception) {
      Logger.getInstance(RiderShowSettingsUtilImpl::class.java).error(e)
    }
  }


  override fun showSettingsDialog(project: Project, toSelect: Configurable?) {
    try {
      SettingsViewModelHost.getOrCreate(project)
      super.showSettingsDialog(project, toSelect)
    }
    catch (e: Exception) {
      Logger.getInstance(RiderShowSettingsUtilImpl::class.java).error(e)
    }
  }

  /**
   * True only when this is an IRiderViewModelConfigurable whose page ids include the name,
   * compared case-insensitively; any other configurable, or a null id list, gives false.
   */
  private fun UnnamedConfigurable.hasReSharperPageId(nameToSelect: String) =
    (this as? IRiderViewModelConfigurable)?.reSharperPagesId?.any {
      nameToSelect.equals(it, true)
    } == true
}
