// Stand-in for the host's go-to popups (class, symbol, file): the registered contributors are asked for the names
// matching a typed pattern, then for the items under each name, and the items are listed.
package com.intellij.ide.util.gotoByName

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.indexing.FindSymbolParameters

object GotoPopups {
  /** The contributors of each popup, by the popup's name. */
  val CONTRIBUTORS = linkedMapOf(
    "class" to ExtensionPointName<ChooseByNameContributorWithDisposableCleanup>("com.intellij.gotoClassContributor"),
    "symbol" to ExtensionPointName<ChooseByNameContributorWithDisposableCleanup>("com.intellij.gotoSymbolContributor"),
    "file" to ExtensionPointName<ChooseByNameContributorWithDisposableCleanup>("com.intellij.gotoFileContributor"))

  /** The items the [popup]'s contributors find for [pattern], as the popup would list them while it is open. */
  fun find(project: Project, popup: String, pattern: String, includeNonProjectItems: Boolean = false): List<NavigationItem> {
    val contributors = CONTRIBUTORS[popup]?.extensionList ?: throw IllegalArgumentException("No go-to popup '$popup' (${CONTRIBUTORS.keys})")
    val parameters = FindSymbolParameters(project, pattern, includeNonProjectItems)
    val matcher = NameUtil.buildMatcher("*$pattern", NameUtil.MatchingCaseSensitivity.NONE)
    val popupDisposable = Disposer.newDisposable("go to $popup")
    try {
      val items = ArrayList<NavigationItem>()
      for (contributor in contributors) {
        val names = LinkedHashSet<String>()
        contributor.processNamesWithDisposable(popupDisposable, { names.add(it) }, parameters)
        for (name in names.filter { matcher.matches(it) }) {
          contributor.processElementsWithNameWithDisposable(popupDisposable, name, { items.add(it) }, parameters)
        }
      }
      return items
    }
    finally {
      Disposer.dispose(popupDisposable)
    }
  }

  /** One line per item: its text and where it is. */
  fun describe(item: NavigationItem): String {
    val presentation = item.presentation
    return listOfNotNull(presentation?.presentableText ?: item.name, presentation?.locationString?.let { "($it)" }).joinToString(" ")
  }
}
