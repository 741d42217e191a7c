/*
 * Gives every popup items filter its shared state: optional properties for the input, the output
 * and the busy flag, which a subclass reads and writes, and three signals that carry executed,
 * expanded and deleted items into the filter.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter

/** A filter's properties and signals; a subclass wires [myInputItems] to [myOutputItems] as it filters. */
abstract class PopupItemsFilterBase : PopupItemsFilter {
  protected val myInputItems = OptProperty<List<PopupItem>>()
  protected val myOutputItems = OptProperty<List<PopupItem>>()
  protected val myIsBusy = OptProperty<Boolean>()

  /**
   * The getters hand out the backing properties themselves, so callers can set the input but see
   * only read-only views of the output and busy flag.
   */
  override val inputItems: IOptProperty<List<PopupItem>> get() = myInputItems
  override val outputItems: IOptPropertyView<List<PopupItem>> get() = myOutputItems
  override val isBusy: IOptPropertyView<Boolean> get() = myIsBusy

  override val incomingExecute: ISignal<PopupItem> = Signal()
  override val incomingExpand: ISignal<PopupItem> = Signal()
  override val incomingDelete: ISignal<PopupItem> = Signal()
}
