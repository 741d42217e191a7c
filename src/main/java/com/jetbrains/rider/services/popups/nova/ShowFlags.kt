package com.jetbrains.rider.services.popups.nova

/** How [PopupMenus.show] treats a popup whose items are few or none. */
enum class ShowFlags {
  NONE,
  /** With no items, a hint saying so is shown instead of the popup. */
  NO_ITEMS_BANNER_IF_NO_ITEMS,
  /** With no items, nothing is shown. */
  DO_NOTHING_IF_NO_ITEMS,
  /** The search field is shown before anything is typed. */
  ALWAYS_SHOW_SEARCH,
  /** A single enabled item that closes the popup is executed at once, without showing it. */
  AUTO_EXECUTE_IF_SINGLE_ENABLED_ITEM
}
