package com.jetbrains.rider.services.popups.nova

import com.jetbrains.rd.util.lifetime.Lifetime

/** The item of [key] in [model] was expanded: [subMenu] is filled by the listeners and lives for [subMenuLifetime]. */
class ItemExpandedEventArgs(val key: Any, val model: PopupViewModel, val subMenuLifetime: Lifetime, val subMenu: PopupViewModel)

/** Asks the listeners of [PopupViewModel.describeItem] for the item shown for [key]; one of them sets [item]. */
class DescribeItemEventArgs(val key: Any, val model: PopupViewModel) {
  var item: PopupItem? = null
}

/** The item at [index] of the input items. */
class ItemIndexEventArgs(val index: Int, val item: PopupItem)

/** Asks whether the item of [key] may be deleted from [model]; approved unless a listener says otherwise. */
class ApproveItemEventArgs(val key: Any, val model: PopupViewModel) {
  var approve: Boolean = true
}
