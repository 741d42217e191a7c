package com.jetbrains.rider.services.popups.nova.impl

import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.SearchByKind

/** The text the search matches: the display name, then (for [SearchByKind.AllText]) a space and the tail text. */
fun getTextForSearch(item: PopupItem, searchBy: SearchByKind): String = when (searchBy) {
  SearchByKind.AllText -> item.tailText?.let { "${item.displayName.text} ${it.text}" } ?: item.displayName.text
  SearchByKind.DisplayNameOnly -> item.displayName.text
}
