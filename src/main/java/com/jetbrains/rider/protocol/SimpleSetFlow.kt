/*
 * A thread-safe set that publishes every successful add and remove as an Added or Removed event.
 * Writers and new collectors lock the same set, so a collector's snapshot and its later events
 * neither miss nor repeat an element. collect replays current elements as Added and then streams
 * changes through a channel. collectEachLatest runs the collector once per element, restarts it
 * when the element is re-added, and cancels it on removal.
 */
package com.jetbrains.rider.protocol

import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@ApiStatus.Experimental
internal class SimpleSetFlow<T> : MutableSetFlow<T> {
    /**
     * Concurrent key-set view: reads and iteration take no lock, while mutations lock on it to
     * keep event order.
     */
    private val set = ConcurrentHashMap<T, Unit>().keySet(Unit)
    private val change = Signal<SetFlow.Event<T>>()

  /**
   * Snapshot of the current elements as Added events; an empty set yields an empty list.
   */
  override val replayCache: List<SetFlow.Event<T>>
        get() = if (set.isEmpty()) emptyList() else set.map { SetFlow.Event.Added(it) }

  override suspend fun collect(collector: FlowCollector<SetFlow.Event<T>>): Nothing {
    withLifetime {
      // An unlimited buffer lets trySend, called from inside fire under the lock, never suspend.
      val channel = Channel<SetFlow.Event<T>>(Channel.UNLIMITED)

      // Snapshot and subscription happen under the lock used by add and remove, so a concurrent
      // add(x) shows up either in the snapshot or as an event, never both.
      synchronized(set) {
        set.forEach { channel.trySend(SetFlow.Event.Added(it)) }

        // The subscription is bound to the lifetime supplied by withLifetime.
        change.advise(it) { event ->
          sendEvent(channel, event)
        }
      }

      // The channel is not closed in this code, so this only ends through cancellation.
      channel.consumeAsFlow().collect(collector)
    }
    error("Must not be reached")
  }

  private fun sendEvent(channel: Channel<SetFlow.Event<T>>, event: SetFlow.Event<T>) {
    channel.trySend(event)
  }

  override suspend fun collectEachLatest(collector: FlowCollector<T>): Nothing {
    withLifetime {
      // Every element gets its own state flow collected with collectLatest: a re-added value restarts
      // its collector, a removed one marks the flow with RemoveMarker so that its coroutine cancels itself.

      val scope = this
      // Guards the map and the marker checks, separately from the set lock.
      val locker = Any()
      val map = LinkedHashMap<T, MutableStateFlow<Any?>>()
      synchronized(set) {
        set.forEach { map[it] = launchNewFlow(scope, locker, collector, map, it) }

        change.advise(it) { event ->
          handleEvent(locker, map, scope, collector, event)
        }
      }
      awaitCancellation()
    }
    error("must not be reached")
  }

  private fun launchNewFlow(
    scope: CoroutineScope,
    locker: Any,
    collector: FlowCollector<T>,
    map: MutableMap<T, MutableStateFlow<Any?>>,
    value: T
  ): MutableStateFlow<Any?> {
    // MutableStateFlow ignores assignments equal to its current value, so re-adding a live element
    // does not restart its collector.
    val flow = MutableStateFlow<Any?>(value)
    // UNDISPATCHED runs the collector on the caller's thread up to its first suspension, before
    // the flow is returned and stored.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      flow.collectLatest {
        if (it == RemoveMarker) {
          val cancelled = synchronized(locker) {
            // Re-check under the lock: if Removed is followed by Added before this runs, the value
            // has replaced the marker, so the entry and coroutine stay.
            if (flow.value === RemoveMarker) {
              map.remove(value)
              true
            } else {
              false
            }
          }
          if (cancelled) {
            // Cancels only this element's coroutine.
            cancel()
          }
        } else {
          @Suppress("UNCHECKED_CAST")
          collector.emit(it as T)
        }
      }
    }
    return flow
  }

  private fun handleEvent(
    locker: Any,
    map: MutableMap<T, MutableStateFlow<Any?>>,
    scope: CoroutineScope,
    collector: FlowCollector<T>,
    event: SetFlow.Event<T>,
  ) {
    return synchronized(locker) {
      when (event) {
        is SetFlow.Event.Added -> {
          val flow = map[event.value]
          if (flow == null) {
            map[event.value] = launchNewFlow(scope, locker, collector, map, event.value)
          } else {
            // After a removal this replaces RemoveMarker, so collectLatest restarts the collector
            // with the value.
            flow.value = event.value
          }
        }
        is SetFlow.Event.Removed -> {
          // Assumes a Removed event always follows an Added for the same value; entries leave the
          // map only once the marker is handled.
          val flow = map[event.value]!!
          flow.value = RemoveMarker
        }
      }
    }
  }

  override fun asSet(): Set<T> {
    return set
  }

    override val size get() = set.size

    override fun isEmpty(): Boolean {
        return set.isEmpty()
    }

    override fun contains(element: T): Boolean {
        return set.contains(element)
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return set.containsAll(elements)
    }

    override fun add(value: T): Boolean {

        // The lock makes the event order match the mutation order.
        return synchronized(set) {
            val added = set.add(value)
            if (added) {
                change.fire(SetFlow.Event.Added(value))
                true
            } else {
                false
            }
        }
    }

    override fun remove(value: T): Boolean {
        return synchronized(set) {
            val removed = set.remove(value)
            if (removed) {
                change.fire(SetFlow.Event.Removed(value))
                true
            } else {
                false
            }
        }
    }

    override fun iterator(): MutableIterator<T> {
        return set.iterator()
    }

    override fun addAll(elements: Collection<T>): Boolean {
        // Bulk mutations throw; only add and remove change the set.
        throw UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        throw UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        throw UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    override fun clear() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
