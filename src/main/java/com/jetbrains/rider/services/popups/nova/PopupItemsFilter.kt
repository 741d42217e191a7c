package com.jetbrains.rider.services.popups.nova

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ViewableList

/** Takes items in and gives items out (fewer, reordered, restyled); it is told when an item is executed, expanded or deleted. */
interface PopupItemsFilter {
  val inputItems: IOptProperty<List<PopupItem>>
  val outputItems: IOptPropertyView<List<PopupItem>>
  /** True while the output is being worked out. */
  val isBusy: IOptPropertyView<Boolean>

  val incomingExecute: ISignal<PopupItem>
  val incomingExpand: ISignal<PopupItem>
  val incomingDelete: ISignal<PopupItem>
}

/** Filters chained one after the other: the first one's input is the cascade's, the last one's output is the cascade's. */
interface PopupItemsFiltersCascade : PopupItemsFilter {
  val filters: ViewableList<PopupItemsFilter>
}
