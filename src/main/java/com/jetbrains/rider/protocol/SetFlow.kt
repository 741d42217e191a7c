package com.jetbrains.rider.protocol

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.ApiStatus

/**
 * A set whose changes can be collected: a collector first gets an Added event for every element held,
 * then each change.
 */
@ApiStatus.Experimental
interface SetFlow<T> : SharedFlow<SetFlow.Event<T>>, Set<T> {
  sealed class Event<T>(val value: T) {
    class Added<T>(value: T) : Event<T>(value)
    class Removed<T>(value: T) : Event<T>(value)
  }

  fun asSet(): Set<T>

  /** Runs [collector] for each element while it is in the set; a removed element's run is cancelled. */
  suspend fun collectEachLatest(collector: FlowCollector<T>): Nothing
}

@ApiStatus.Experimental
interface MutableSetFlow<T> : SetFlow<T>, MutableSet<T>

@ApiStatus.Experimental
fun <T> SetFlow(): MutableSetFlow<T> = SimpleSetFlow()

/** Put into an element's flow when the element leaves the set. */
internal object RemoveMarker
