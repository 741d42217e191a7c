// Stand-in for the host platform's UI-thread coroutine dispatcher: the AWT event queue (headless here).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import com.intellij.openapi.util.Computable
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString() = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/** The modality a coroutine runs under; this host has no modal dialogs, so none is ever set. */
@Suppress("UnusedReceiverParameter")
fun CoroutineContext.contextModality(): ModalityState? = null

/** Runs [action] as a write action on the UI thread. */
suspend fun <T> edtWriteAction(action: () -> T): T =
  kotlinx.coroutines.withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction(Computable { action() }) }

/** Runs [action] under read access, off the UI thread's write actions. */
suspend fun <T> readAction(action: () -> T): T = ReadAction.compute<T, RuntimeException> { action() }
