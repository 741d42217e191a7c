// Stand-in for the front-end client layer's weights of bulb-menu items: fixes of errors come first, then other fixes,
// then context actions.
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.jetbrains.ide.model.popups.RdPopupMenuItemKind

fun getWeightBy(kind: RdPopupMenuItemKind): Int = when (kind) {
  RdPopupMenuItemKind.ErrorFix -> 30
  RdPopupMenuItemKind.QuickFix -> 20
  RdPopupMenuItemKind.ContextAction -> 10
  RdPopupMenuItemKind.Other -> 0
}
