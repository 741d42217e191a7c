/*
 * Chains popup item filters so items entering the cascade pass through each filter in list order
 * and leave from the last one. Any change to the list rebuilds all wiring, and an empty list
 * passes items through unchanged. Delete, execute and expand requests reach every listed filter,
 * and the cascade is busy while any filter is busy.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter
import com.jetbrains.rider.services.popups.nova.PopupItemsFiltersCascade

class PopupItemsFiltersCascadeImpl(lifetime: Lifetime): PopupItemsFilterBase(), PopupItemsFiltersCascade {
  /**
   * Each next() call ends the lifetime it handed out before, so the old wiring is dropped before
   * the new wiring is made.
   */
  private val linkageLifetimes = SequentialLifetimes(lifetime)

  override val filters: ViewableList<PopupItemsFilter> = ViewableList()

  init {
    val busySignal = Signal.Void()

    /** Starts as an identity filter until the first filter is added */
    myInputItems.flowInto(linkageLifetimes.next(), myOutputItems) { it }

    // For filters [A, B, C] this wires the cascade's input to A, A to B, B to C, and C to the
    // cascade's output.
    filters.advise(lifetime) {
      val linkageLifetime = linkageLifetimes.next()
      if (filters.isEmpty()) {
        /** No filters are perceived like an identity filter */
        myInputItems.flowInto(linkageLifetime, myOutputItems) { it }
      } else {
        var prev: PopupItemsFilter? = null
        for (it in filters) {
          prev?.let { prevCell ->
            /** Wire filters together */
            prevCell.outputItems.flowInto(linkageLifetime, it.inputItems)
          }
          prev = it
        }

        /** Wire up input and output to cascade's input and outputs */
        inputItems.flowInto(linkageLifetime, filters[0].inputItems)
        filters[filters.size - 1].outputItems.flowInto(linkageLifetime, myOutputItems)
      }


      busySignal.fire()
    }

    // The per-item lifetime lt ends when the filter leaves the list, which stops its request
    // forwarding and its busy tracking.
    filters.view(lifetime) { lt: Lifetime, _: Int, contributor: PopupItemsFilter ->
      incomingDelete.flowInto(lt, contributor.incomingDelete)
      incomingExecute.flowInto(lt, contributor.incomingExecute)
      incomingExpand.flowInto(lt, contributor.incomingExpand)

      contributor.isBusy.change.advise(lt) {
        busySignal.fire()
      }
    }

    busySignal.advise(lifetime) {
      myIsBusy.set(filters.any { filter -> filter.isBusy.hasTrueValue })
    }
  }

}
