// Stand-in for the host platform's hierarchy actions' base: finds the provider of a hierarchy for an element and opens
// the provider's browser as a tab of the project's hierarchy tool window.
package com.intellij.ide.hierarchy.actions

import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.ui.content.ContentFactory

abstract class BrowseHierarchyActionBase {
  companion object {
    /** The browser of [provider] for [target], put in a new tab of the hierarchy tool window and selected there. */
    @JvmStatic
    fun createAndAddToPanel(project: Project, provider: HierarchyProvider, target: PsiElement): HierarchyBrowser {
      val browser = provider.createHierarchyBrowser(target)
      val contentManager = HierarchyBrowserManager.getInstance(project).contentManager
      val content = ContentFactory.createContent(browser.getComponent(), (target as? NavigationItem)?.name, true)
      contentManager.addContent(content)
      contentManager.setSelectedContent(content)
      provider.browserActivated(browser)
      return browser
    }

    /** Of the providers for [element]'s language (or any), the first that finds a target in [dataContext], else the first. */
    @JvmStatic
    fun findBestHierarchyProvider(extension: LanguageExtension<HierarchyProvider>, element: PsiElement, dataContext: DataContext): HierarchyProvider? {
      val providers = extension.allForLanguageOrAny(element.language ?: Language.ANY)
      return providers.firstOrNull { it.getTarget(dataContext) != null } ?: providers.firstOrNull()
    }
  }
}
