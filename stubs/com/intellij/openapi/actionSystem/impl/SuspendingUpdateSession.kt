// Stand-in for the host platform's update sessions: the presentation each action gets when it is updated in a data
// context (updated once per session), and the run of the actions an input event could perform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.UpdateSession
import kotlinx.coroutines.runBlocking

interface SuspendingUpdateSession : UpdateSession

/** Updates each action once, in [context] at [place], with a presentation of [presentationFactory]. */
class ActionUpdateSession(private val context: DataContext, private val place: String,
                          private val presentationFactory: PresentationFactory = PresentationFactory()) : SuspendingUpdateSession {
  private val updated = HashSet<AnAction>()

  override fun presentation(action: AnAction): com.intellij.openapi.actionSystem.Presentation {
    val presentation = presentationFactory.getPresentation(action)
    if (updated.add(action)) {
      val event = AnActionEvent(null, context, place, presentation)
      event.updateSession = this
      action.update(event)
    }
    return presentation
  }
}

/** [actions] less those the promoters suppress, in the order the first promoter that has one gives. */
fun rearrangeByPromoters(actions: List<AnAction>, context: DataContext): List<AnAction> {
  val promoters = ActionPromoter.EP_NAME.extensionList
  var result = actions
  for (promoter in promoters) promoter.promote(result, context)?.let { result = it }
  val suppressed = promoters.flatMap { it.suppress(result, context) }.toSet()
  return result.filter { it !in suppressed }
}

/**
 * Runs the first enabled of [actions] (the actions an input event's shortcut is bound to) in [context], as the key
 * dispatcher does: the registered interceptors may take over the run; by default the list is rearranged by the
 * promoters, updated, and its first enabled action performed. Returns the action performed, or null.
 */
fun performInputEventActions(actions: List<AnAction>, context: DataContext, place: String): AnAction? = runBlocking {
  val session = ActionUpdateSession(context, place)
  val original: suspend (List<AnAction>) -> AnAction? = { list ->
    rearrangeByPromoters(list, context).firstOrNull { session.presentation(it).isEnabled }?.also {
      val event = AnActionEvent(null, context, place, session.presentation(it))
      event.updateSession = session
      it.actionPerformed(event)
    }
  }
  val interceptors = ActionUpdaterInterceptor.EP_NAME.extensionList
  val run = interceptors.foldRight(original) { interceptor, next ->
    { list: List<AnAction> -> interceptor.runUpdateSessionForInputEvent(list, context, place, session, next) }
  }
  run(actions)
}
