// Stand-in for the RPC framework's bridge from a coroutine dispatcher to a scheduler.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

/** A scheduler that runs its actions on this dispatcher, one after another. */
val CoroutineDispatcher.asRdScheduler: IScheduler
  get() = object : IScheduler {
    private val active = ThreadLocal.withInitial { false }
    private val serial = this@asRdScheduler.limitedParallelism(1)
    override val isActive: Boolean get() = active.get()
    override fun queue(action: () -> Unit) = serial.dispatch(EmptyCoroutineContext, Runnable {
      active.set(true)
      try {
        action()
      }
      finally {
        active.set(false)
      }
    })
    override fun flush() = runBlocking { withContext(serial) {} }
  }
