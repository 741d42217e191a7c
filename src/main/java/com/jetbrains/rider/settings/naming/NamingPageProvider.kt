package com.jetbrains.rider.settings.naming

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.NamingPageContentBase
import javax.swing.JComponent

/** A language's naming page built around the common naming rules panel (com.intellij.rider.namingPageProvider extensions). */
interface NamingPageProvider {
  val language: Language

  fun createPage(lifetime: Lifetime, viewRefresher: ViewRefresher, namingPanel: JComponent, content: NamingPageContentBase): JComponent

  companion object {
    val EP_NAME = ExtensionPointName<NamingPageProvider>("com.intellij.rider.namingPageProvider")
  }
}
