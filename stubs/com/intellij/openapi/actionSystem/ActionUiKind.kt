// Stand-in for the host platform's ActionUiKind: the kind of UI an action event comes from.
package com.intellij.openapi.actionSystem

interface ActionUiKind {
  companion object {
    @JvmField val NONE: ActionUiKind = object : ActionUiKind {}
  }
}
