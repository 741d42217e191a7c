// Stand-in for the host platform's ActionPromoter (com.intellij.actionPromoter): reorders the actions an input event
// could run, and names those that must not run on their own.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.ExtensionPointName

interface ActionPromoter {
  /** The actions in the order they are to be tried, or null to leave the list to the other promoters. */
  fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? = null

  /** The actions to drop from the list. */
  fun suppress(actions: List<AnAction>, context: DataContext): List<AnAction> = emptyList()

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ActionPromoter>("com.intellij.actionPromoter")
  }
}
