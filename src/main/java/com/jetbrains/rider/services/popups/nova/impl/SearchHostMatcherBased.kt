package com.jetbrains.rider.services.popups.nova.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter
import com.jetbrains.rider.services.popups.nova.SearchHost

interface SearchHostMatcherBased: SearchHost {
  /** When search box has large user typed input, or a bogus query,
   * it may be invalid: it won't ever match any of the items. */
  override val isValid: OptProperty<Boolean>

  /**
   * The filter is created from the current searchBy value; changing searchBy later does not
   * rebuild it.
   */
  override fun createFilter(lifetime: Lifetime): PopupItemsFilter = IdentifierMatcherFilter(
    lifetime,
    searchString,
    searchBy
  ).also { filter ->
    isPending.whenFalse(lifetime) {
      // Checked only once matching settles: an unset output counts as valid, and an empty result
      // counts as invalid.
      isValid.set(filter.outputItems.valueOrNull.let { it == null || it.isNotEmpty() })
    }

    filter.matcher.flowInto(lifetime, searchHitAdorner) { it?.let { MatcherHitHighlightAdorner(it, searchBy) } }
    // The filter reports busy while the host's search is pending.
    isPending.flowInto(lifetime, filter.isBusy)
  }
}
