package com.jetbrains.rider.intentions.altEnter

/** Told of a search session in the Alt+Enter menu: its start and end, the typed pattern, selection moves and list refreshes. */
interface GotoActionMenuListener {
  fun searchStarted()

  fun searchEnded(type: SearchEndType, selectedIndex: Int)

  fun selectionChanged()

  fun patternChanged(previousPattern: String, currentPattern: String)

  /** The list was refreshed for the pattern, [timeMs] after the search started. */
  fun itemListUpdated(timeMs: Long)
}

/** How a search in the Alt+Enter menu ended: an item was run, or the menu was closed without one. */
enum class SearchEndType {
  ITEM_EXECUTED,
  CANCELLED
}
