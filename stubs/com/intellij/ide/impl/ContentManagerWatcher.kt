// Stand-in for the host platform's ContentManagerWatcher: a tool window is shown while its content manager holds contents and hidden when the last goes.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager

object ContentManagerWatcher {
  @JvmStatic
  fun watchContentManager(window: ToolWindow, contentManager: ContentManager) {
    contentManager.addChangeListener { if (contentManager.contentCount == 0) window.hide() else window.show() }
  }
}
