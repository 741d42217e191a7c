// Stand-in for the host's "Invalidate Caches" action: every registered caches invalidator drops its caches (the host's dialog with its options and the restart are not rebuilt).
package com.intellij.ide.actions

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class InvalidateCachesAction : AnAction("Invalidate Caches") {
  override fun actionPerformed(e: AnActionEvent) {
    CachesInvalidator.EP_NAME.extensionList.forEach { it.invalidateCaches() }
  }
}
