package com.jetbrains.rider.intentions.altEnter

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rider.services.popups.nova.ItemExpandedEventArgs
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupViewModel

/**
 * A source of items for a popup menu: the keys of its items, how each is shown, and what executing, expanding or
 * selecting one does. Several models can fill one menu; each answers for its own keys only.
 */
interface PopupModel {
  val items: IOptPropertyView<List<Any>>

  /** How the item of [key] is shown; null for a key that is not this model's. */
  fun describeItem(key: Any): PopupItem?

  fun isModalContext(): Boolean = false

  fun executeItem(key: Any)

  fun expandItem(args: ItemExpandedEventArgs)

  fun onSelectedItemChanged(key: Any?)

  /** Answers [viewModel]'s requests for this model's items while [lifetime] lasts. */
  fun attachTo(lifetime: Lifetime, viewModel: PopupViewModel) {
    viewModel.describeItem.advise(lifetime) { args -> if (args.item == null) args.item = describeItem(args.key) }
    viewModel.itemClicked.advise(lifetime) { key -> if (key != null) executeItem(key) }
    viewModel.itemExpanded.advise(lifetime) { expandItem(it) }
    viewModel.selectedItemKey.advise(lifetime) { onSelectedItemChanged(it) }
  }
}

/** A popup model of the Alt+Enter (bulb) menu: its items are ordered by weight and separated as the model says. */
interface BulbMenuModel {
  /** The weight of the item of [key] (heavier first); null for a key that is not this model's. */
  fun getWeight(key: Any): Int?

  /** Whether a separator goes between two neighbours; null when this model has no say about them. */
  fun shouldInsertSeparator(previous: Any, current: Any): Boolean?
}
