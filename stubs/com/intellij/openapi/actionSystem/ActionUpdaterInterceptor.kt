// Stand-in for the host platform's ActionUpdaterInterceptor (com.intellij.actionUpdaterInterceptor): lets a plug-in
// take over updating actions, expanding groups, and running the actions of an input event; by default each step is
// the platform's own (original).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.extensions.ExtensionPointName

interface ActionUpdaterInterceptor {
  suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> AnActionResult): AnActionResult? = original()

  suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> List<AnAction>): List<AnAction>? = original()

  suspend fun expandActionGroup(group: ActionGroup, context: DataContext, place: String, uiKind: ActionUiKind,
                                presentationFactory: PresentationFactory, updateSession: SuspendingUpdateSession,
                                original: suspend () -> List<AnAction>): List<AnAction>? = original()

  suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>, context: DataContext, place: String,
                                                updateSession: SuspendingUpdateSession,
                                                original: suspend (List<AnAction>) -> R?): R? = original(actions)

  /** Whether default groups are expanded each time (their children may change) rather than once. */
  fun treatDefaultActionGroupAsDynamic(): Boolean = false

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ActionUpdaterInterceptor>("com.intellij.actionUpdaterInterceptor")
  }
}
