/*
 * Builds Rider's settings dialogs. Each overload that makes its own dialog resolves a project,
 * falling back to the default project, gets that project's settings view model from
 * SettingsViewModelHost and passes it to a RiderSettingsDialog. When the view model has a settings
 * layer selected, the group-based overload first prunes the configurable tree. filter recurses
 * through composites and keeps the children that pass a leaf filter. The survivors are wrapped in
 * an anonymous group that forwards page, modification, apply and reset calls to the source only
 * when the source itself passes.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsDialogFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.impl.ProjectFrameHelper
import java.awt.Component
import java.awt.Window
import javax.swing.JComponent
import javax.swing.SwingUtilities

class RiderSettingsDialogFactory : SettingsDialogFactory() {
  override fun create(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper {
    // A null project falls back to the default project only for the view model lookup; the dialog
    // itself still receives the nullable project.
    val projectOrDefault = project ?: ProjectManager.getInstance().defaultProject
    val viewModel = SettingsViewModelHost.getOrCreate(projectOrDefault)
    return RiderSettingsDialog(project, key, configurable, showApplyButton, showResetButton, viewModel)
  }

  override fun create(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?,
             isModal: Boolean): DialogWrapper {
    val viewModel = SettingsViewModelHost.getOrCreate(project)

    val filterGroups = viewModel.layer != null
    val filteredGroups = filterGroups(filterGroups, groups,
      when (viewModel.layer?.displayName) {
        ".editorconfig" -> ::filterEditorConfig
        else -> ::keepReSharperConfigurable
      })

    // The cookie exposes the project only while the dialog constructor runs and is cleared right
    // after it returns.
    RiderSettingsDialogFactoryCookie.project = project
    val dialogWrapper = RiderSettingsDialog(project, filteredGroups, configurable, filter, viewModel)
    RiderSettingsDialogFactoryCookie.project = null
    return dialogWrapper
  }

  override fun create(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper {
    // Without an Apply button the base factory builds the dialog, so no view model is looked up on
    // this path.
    if (!showApplyButton) return super.create(parent, key, configurable, showApplyButton, showResetButton)

    // the project is taken from the frame that hosts the parent component
    var project = (SwingUtilities.getAncestorOfClass(Window::class.java, parent) as? Window)
      ?.let { ProjectFrameHelper.getFrameHelper(it)?.project }
    // A parent that is not inside any project frame falls back to the default project.
    project = project ?: ProjectManager.getInstance().defaultProject
    val viewModel = SettingsViewModelHost.getOrCreate(project)

    return RiderSettingsDialog(parent, key, configurable, showApplyButton, showResetButton, viewModel)
  }

  /**
   * Returns the groups unchanged when shouldFilter is false. Otherwise groups that are not
   * Configurable are dropped, each remaining group is filtered, and a null result removes that
   * group entirely.
   */
  private fun filterGroups(
    shouldFilter: Boolean,
    groups: List<ConfigurableGroup>,
    leafFilter: (Configurable) -> Configurable?): List<ConfigurableGroup> {
    if (!shouldFilter) return groups
    val list = mutableListOf<ConfigurableGroup>()
    for (group in groups) {
      if (group is Configurable) {
        val configurable = filter(group, leafFilter)
        if (configurable != null) {
          list.add(getOrCreateGroup(configurable))
        }
      }
    }
    return list
  }

  /**
   * Depth-first pruning: a composite that keeps at least one child becomes a wrapper group even if
   * it fails the leaf filter itself, while a composite with no surviving children is judged like a
   * leaf. For example, a failing composite with children A (kept) and B (dropped) yields a wrapper
   * that lists only A and shows no page of its own.
   */
  fun filter(source: Configurable, leafFilter: (Configurable) -> Configurable?): Configurable? {
    if (source is Configurable.Composite) {
      val list = mutableListOf<Configurable>()
      for (c in source.configurables) {
        val filtered = filter(c, leafFilter)
        if (filtered != null) {
          list.add(filtered)
        }
      }
      if (list.any()) {
        // we have at least one child, wrap in a new group
        return object : ConfigurableGroup, Configurable {
          override fun getConfigurables(): Array<out Configurable> = list.toTypedArray()

          override fun getDisplayName() = source.displayName
          /**
           * A composite that fails the leaf filter has no page of its own, so the wrapper returns
           * null here.
           */
          override fun createComponent(): JComponent? = if (leafFilter(source) == null) null else source.createComponent()
          /**
           * When the composite's own page is shown, reset, changes and apply go to the composite;
           * otherwise the wrapper holds no state of its own.
           */
          override fun isModified() = leafFilter(source) != null && source.isModified
          override fun apply() {
            if (leafFilter(source) != null) source.apply()
          }
          override fun reset() {
            if (leafFilter(source) != null) source.reset()
          }
        }
      }
    }
    return leafFilter(source)
  }

  /**
   * Results that are already groups are returned as they are; other configurables are wrapped so
   * they can sit at the top level of the dialog.
   */
  fun getOrCreateGroup(source: Configurable): ConfigurableGroup {
    return when (source) {
      is ConfigurableGroup -> source
      else -> RiderSettingsDialogFactoryGetOrCreateGroupWrappedGroupedClosure(source)
    }
  }

  companion object {
    // Leaf filters applied to the groups when a settings layer is selected
    private fun filterEditorConfig(c: Configurable) = c.filterConfigurableFromReSharper("EditorConfig")

    private fun keepReSharperConfigurable(c: Configurable) = when (checkIsConfigurableFromReSharper(c)) {
      true -> c
      false -> null
    }
  }
}
