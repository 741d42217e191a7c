package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Alarm
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IMutablePropertyBase
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IViewable

/**
 * Forwards each source value into target only after delayMs without a newer value, and keeps
 * isPending true while a value is waiting. Any signal on flush applies the waiting value at once.
 */
fun <T : Any?> IViewable<T>.deferringFlowInto(
    lifetime: Lifetime,
    target: IMutablePropertyBase<T>,
    isPending: IMutablePropertyBase<Boolean>?,
    flush: ISource<Unit>,
    debugIdentity: String = "unknown",
    delayMs: Int = 100
) {
    // Must run on the UI thread

    applicationOrNull?.assertIsDispatchThread()

    // We drop updates when the source lifetime is terminated but `debounceQueue` has pending updates
    // that would be executed after the delay. Drop them with a nested disposable.
    val deferredQueue = MergingUpdateQueue(
        "DeferringFlowInto{$debugIdentity}",
        delayMs,
        true,
        MergingUpdateQueue.ANY_COMPONENT,
        lifetime.createNestedDisposable(),
        null,
        Alarm.ThreadToUse.SWING_THREAD
    )

    // Restart the timer on new updates, i.e. debounce
    deferredQueue.setRestartTimerOnAdd(true)

    this.view(lifetime) { lt: Lifetime, value: T -> queueDeferredUpdate(isPending, deferredQueue, target, lt, value) }

    // Lets a caller apply the latest value without waiting out the delay.
    flush.advise(lifetime) { flushQueue(deferredQueue, it) }
}

private fun <T : Any?> queueDeferredUpdate(
    isPending: IMutablePropertyBase<Boolean>?,
    deferredQueue: MergingUpdateQueue,
    target: IMutablePropertyBase<T>,
    lt: Lifetime,
    value: T
) {
    applicationOrNull?.assertIsDispatchThread()
    // Set before queueing so observers see the pending state for the whole delay, until run clears
    // it.
    isPending?.set(true)
    // The update's identity is target, so a newer queued value replaces an older one and only the
    // latest reaches target.
    deferredQueue.queue(object : Update(target) {
        override fun run() {
            // The view lifetime of this value ends when the source changes or the outer lifetime
            // ends, so a stale value is never written.
            if (!lt.isAlive) return
            target.set(value)
            isPending?.set(false)
        }
    })
}

private fun flushQueue(deferredQueue: MergingUpdateQueue, it: Unit) {
    applicationOrNull?.assertIsDispatchThread()
    deferredQueue.flush()
}
