package com.jetbrains.rider.services.popups.nova

/** What [PopupViewModel.initViewModel] leaves the caller to do. */
enum class ViewModelStatus {
  /** Show the popup. */
  Prepared,
  /** Its single item has been executed; nothing to show. */
  ImmediatelyExecuted,
  /** No items: show the no-items hint. */
  ShowNoItemsBanner,
  /** No items: show nothing. */
  DoNothingIfNoItems
}
