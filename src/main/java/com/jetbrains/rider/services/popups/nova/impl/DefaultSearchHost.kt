/*
 * Holds the user's typed input and a debounced search string that the filters match against.
 * inputString is passed into searchString through deferringFlowInto. Updates wait on a merging
 * queue, and isPending stays true while an update is queued. commitPendingChanges fires the flush
 * signal, which applies the queued value immediately. isAlwaysActive forces isActive to stay true.
 * Deactivation clears the input and flushes it. Only one filter may exist per host while that
 * filter's lifetime is alive.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.services.popups.nova.PopupItemAdorner
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter
import com.jetbrains.rider.services.popups.nova.SearchByKind
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Alarm
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IMutablePropertyBase
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IViewable

class DefaultSearchHost(
        lifetime: Lifetime, searchBy: SearchByKind = SearchByKind.AllText
) : SearchHostMatcherBased {
    companion object {
        private val LOG = Logger.getInstance(DefaultSearchHost::class.java)
    }
    override var searchBy: SearchByKind = searchBy

    /**
     * Set while a filter created by this host is alive.
     */
    private var myIsFilterCreated = false

    // Fired to flush the pending input into the search string
    private val myFlushSignal = Signal.Void()

    private val mySearchString = Property("")
    private val myIsValid = OptProperty<Boolean>()
    /**
     * Has no value until the deferred flow first queues an update.
     */
    private val myIsPending = OptProperty<Boolean>()

    override val searchHitAdorner: IProperty<PopupItemAdorner?> = Property<PopupItemAdorner?>(null)
    override val searchString = mySearchString
    override val isValid = myIsValid
    override val isPending = myIsPending
    override val inputString = Property("")
    override val isActive = Property(false)
    override val isAlwaysActive = Property(false)

    // constructor body ///////////////////////////////////////////////////////////////////////////////////////////////////////

    init {
        // While isAlwaysActive is true, isActive is forced to true, and any later switch of
        // isActive to false is logged as an error.
        isAlwaysActive.whenTrue(lifetime) {
            // set and never reset
            isActive.value = true

            isActive.whenFalse(it) {
                LOG.error("SearchHost is into 'isAlwaysActive' mode, but somebody's modified 'isActive' property to false.")
            }
        }

        // Reacts only to changes of isActive. Flushing makes the emptied input reach searchString
        // at once instead of after the delay.
        isActive.change.advise(lifetime) { isActive ->
            if (!isActive) {
                // reset input for convenience
                inputString.value = ""

                commitPendingChanges()
            }
        }

        // deferred flow of the input string into the search string
        @Suppress("LeakingThis")
        inputString.deferringFlowInto(
                lifetime,
                searchString,
                myIsPending,
                myFlushSignal,
                "DefaultSearchHost::IncrementalFilter"
        )
    }

    override fun commitPendingChanges() = myFlushSignal.fire()
    override fun createFilter(lifetime: Lifetime) : PopupItemsFilter {
        // A second call while the first filter's lifetime is alive throws an exception.
        if (myIsFilterCreated) throw IllegalStateException("A filter has already been created by this host.")

        myIsFilterCreated = true
        // Clearing the flag when the filter's lifetime ends lets the host create a new filter
        // afterwards.
        lifetime += {
            myIsFilterCreated = false
        }
        return super.createFilter(lifetime)
    }
}

/**
 * Debounces a source into a target. Each value replaces the queued update, because updates are
 * identified by the target, and every add restarts the timer. For example, typing "a", "ab" and
 * "abc" less than 100 ms apart sets only "abc", 100 ms after the last key. Firing flush applies
 * the pending value immediately.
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

    // The per-value lifetime lt lets a queued update tell whether the value it carries is still
    // current.
    this.view(lifetime) { lt: Lifetime, value: T -> queueDeferredUpdate(isPending, deferredQueue, target, lt, value) }

    // Runs any queued update synchronously, on the UI thread.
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
    // Set before queueing and cleared only when an update actually writes to the target.
    isPending?.set(true)
    deferredQueue.queue(object : Update(target) {
        override fun run() {
            // The update is skipped when its value's lifetime has ended before the queue ran it.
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
