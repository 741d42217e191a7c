// Stand-in for the host platform's launchOnShow: runs a coroutine once the component is first shown (in this
// headless host: when the dialog holding it is shown).
package com.intellij.util.ui

import com.intellij.util.ui.update.UiNotifyConnector
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.swing.JComponent
import kotlin.coroutines.CoroutineContext

fun JComponent.launchOnShow(debugName: String, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
  val job = Job()
  UiNotifyConnector.doWhenFirstShown(this) { CoroutineScope(context + job + CoroutineName(debugName)).launch(block = block) }
  return job
}
