// Stand-in for the host platform's SingleAlarm: one task, run once after a delay from the last request.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SingleAlarm private constructor(private val delay: Int, parentDisposable: Disposable, private val onEdt: Boolean, private val task: () -> Unit) : Disposable {
  private var pending: ScheduledFuture<*>? = null
  private var disposed = false

  init {
    Disposer.register(parentDisposable, this)
  }

  /** Drops a waiting run and schedules a new one, [delay] ms from now (at once when [forceRun]). */
  @Synchronized
  fun cancelAndRequest(forceRun: Boolean = false) {
    if (disposed) return
    pending?.cancel(false)
    pending = TIMER.schedule({ run() }, if (forceRun) 0L else delay.toLong(), TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun request() {
    if (disposed || pending?.isDone == false) return
    pending = TIMER.schedule({ run() }, delay.toLong(), TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun cancel() {
    pending?.cancel(false)
  }

  private fun run() {
    if (disposed) return
    if (onEdt) EventQueue.invokeLater { if (!disposed) task() } else task()
  }

  @Synchronized
  override fun dispose() {
    disposed = true
    pending?.cancel(false)
  }

  companion object {
    private val TIMER = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "SingleAlarm timer").apply { isDaemon = true } }

    @JvmStatic
    fun singleEdtAlarm(delay: Int, parentDisposable: Disposable, task: () -> Unit): SingleAlarm = SingleAlarm(delay, parentDisposable, true, task)
  }
}
