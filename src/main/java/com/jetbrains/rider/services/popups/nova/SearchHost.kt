package com.jetbrains.rider.services.popups.nova

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView

/** Which texts of an item the search looks at. */
enum class SearchByKind {
  /** The display name and the tail text. */
  AllText,
  /** The display name only. */
  DisplayNameOnly
}

/** The search of a popup: what the user types, the search string it becomes, and the filter it drives. */
interface SearchHost {
  /** Marks the parts of an item that the search matched. */
  val searchHitAdorner: IProperty<PopupItemAdorner?>
  val searchString: IPropertyView<String>
  /** False when the search string matches nothing. */
  val isValid: IOptPropertyView<Boolean>
  /** True while typed input has not reached the search string yet. */
  val isPending: IOptProperty<Boolean>
  /** What the user typed. */
  val inputString: IProperty<String>
  val isActive: IProperty<Boolean>
  val isAlwaysActive: IProperty<Boolean>
  var searchBy: SearchByKind

  /** Brings pending input into the search string at once. */
  fun commitPendingChanges()

  fun createFilter(lifetime: Lifetime): PopupItemsFilter

  /** The text shown in the empty list while the search is busy; null to keep the list's own. */
  fun getSearchMessage(): String? = null
}

/** The texts of an item as shown, with the search hits marked. */
class AdornedPopupItemTexts(val displayText: com.jetbrains.rd.ui.util.RichText, val tailText: com.jetbrains.rd.ui.util.RichText?)

interface PopupItemAdorner {
  fun adornItemText(item: PopupItem): AdornedPopupItemTexts
}
