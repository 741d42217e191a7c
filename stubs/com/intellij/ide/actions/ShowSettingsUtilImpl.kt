// Stand-in for the host platform's ShowSettingsUtilImpl: the settings pages the descriptor registers plus the
// host's own, found by id or name and shown in the dialog SettingsDialogFactory makes.
package com.intellij.ide.actions

import com.intellij.application.options.CodeStyle
import com.intellij.application.options.editor.CodeFoldingConfigurable
import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.openapi.options.newEditor.SettingsDialogFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.serviceContainer.ComponentManagerImpl

open class ShowSettingsUtilImpl : ShowSettingsUtil() {
  override fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    SettingsDialogFactory.getInstance().create(project, groups.toList(), null, null).show()
  }

  override fun showSettingsDialog(project: Project?, nameToSelect: String) {
    val projectOrDefault = project ?: com.intellij.openapi.project.ProjectManager.getInstance().defaultProject
    val groups = getConfigurableGroups(projectOrDefault, true)
    val selected = SearchUtil.expand(groups).firstOrNull { nameToSelect.equals((it as? ConfigurableWrapper)?.id, true) || nameToSelect.equals(it.displayName, true) }
    SettingsDialogFactory.getInstance().create(projectOrDefault, groups.toList(), selected, null).show()
  }

  override fun showSettingsDialog(project: Project, toSelect: Configurable?) {
    SettingsDialogFactory.getInstance().create(project, getConfigurableGroups(project, true).toList(), toSelect, null).show()
  }

  companion object {
    /** Shows the page of id or name [idToSelect]; [filter] is the search text the caller would have it opened with (the stand-in's dialog has no search field). */
    @JvmStatic
    fun showSettingsDialog(project: Project?, idToSelect: String, filter: String?) {
      getInstance().showSettingsDialog(project, idToSelect)
    }

    /** One group of every page: the descriptor's application pages (when [withIdeSettings]), its project pages, the host's Code Folding and Color Scheme pages, and the code style pages of the registered providers that have one. */
    @JvmStatic
    fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> {
      val app = ApplicationManager.getApplication() as ComponentManagerImpl
      val area = ExtensionsAreaImpl.of(app)
      val pages = ArrayList<Configurable>()
      if (withIdeSettings) {
        area.entries("com.intellij.applicationConfigurable").mapTo(pages) { ConfigurableWrapper.fromDescriptor(it.attributes, null, app) }
        pages += ConfigurableWrapper(CodeFoldingConfigurable.ID, null) { CodeFoldingConfigurable() }
        pages += ConfigurableWrapper(com.intellij.application.options.colors.ColorSchemeConfigurable.ID, null) { com.intellij.application.options.colors.ColorSchemeConfigurable() }
      }
      area.entries("com.intellij.projectConfigurable").mapTo(pages) { ConfigurableWrapper.fromDescriptor(it.attributes, project, app) }
      val codeStyle = CodeStyle.getSettings(project)
      CodeStyleSettingsProvider.EXTENSION_POINT_NAME.extensionList.filter { it.hasSettingsPage() }.mapNotNullTo(pages) { it.createConfigurable(codeStyle, codeStyle) }
      val group = object : ConfigurableGroup {
        override fun getDisplayName() = "Settings"
        override fun getConfigurables(): Array<Configurable> = pages.toTypedArray()
      }
      return arrayOf(group)
    }
  }
}
