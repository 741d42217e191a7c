/*
 * Holds process output in a queue until it is flushed, then passes it to notifyTextAvailable.
 * Before the flush, sendText appends text and type pairs to the queue. flushOutputQueue runs on
 * startNotified unless requireExplicitQueueFlush is set; it marks the queue flushed, replays the
 * pairs in order through UIUtil.invokeLaterIfNeeded and drops the list. After the flush, sendText
 * posts each text with invokeLater instead. All queue access synchronizes on myQueueFlushed.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.util.SmartList
import com.intellij.util.ui.UIUtil

/**
 * Allows to put text in cache in order to dispatch this text only when all consumers
 * of process output are ready, for example, on startNotified.
 */
abstract class OutputCachingProcessHandler(
  private val requireExplicitQueueFlush: Boolean = false
) : ProcessHandler() {
  private val myQueueFlushed: Ref<Boolean> = Ref(false)
  private var myOutputQueue: MutableList<Pair<String, Key<*>>>? = SmartList()

  init {
    addProcessListener(object : ProcessAdapter() {
      override fun startNotified(event: ProcessEvent) {
        if (!requireExplicitQueueFlush) flushOutputQueue()
      }
    })
  }

  protected fun flushOutputQueue() {
    synchronized(myQueueFlushed) {
      myQueueFlushed.set(true)
      val outputQueue = myOutputQueue
      if (outputQueue != null) {
        UIUtil.invokeLaterIfNeeded {
          for ((first, second) in outputQueue) {
            notifyTextAvailable(first, second)
          }
        }
      }
      // Once the queue is null, insertTextIntoQueueBeginning does nothing and sendText never
      // queues again.
      myOutputQueue = null
    }
  }

  fun sendText(text: String, type: Key<*>) {
    synchronized(myQueueFlushed) {
      if (myQueueFlushed.get()) {
        ApplicationManager.getApplication().invokeLater { notifyTextAvailable(text, type) }
      }
      else {
        if (myOutputQueue != null) {
          myOutputQueue!!.add(Pair(text, type))
        }
      }
    }
  }

  protected fun insertTextIntoQueueBeginning(text: String, type: Key<*>) {
    synchronized(myQueueFlushed) { myOutputQueue?.add(0, Pair(text, type)) }
  }

  /**
   * This is final, so the call from the init block runs this version rather than a subclass
   * override.
   */
  final override fun addProcessListener(listener: ProcessListener) {
    super.addProcessListener(listener)
  }
}
