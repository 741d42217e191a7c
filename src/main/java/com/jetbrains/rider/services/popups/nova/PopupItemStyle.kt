package com.jetbrains.rider.services.popups.nova

/** How an item looks and behaves; an item holds a set of these. */
enum class PopupItemStyle {
  None,
  /** It can be executed. */
  Enabled,
  /** It has a submenu. */
  Expandable,
  /** Executing it closes the popup and its parents. */
  ClosableOnExecute,
  /** A separator line is drawn above it. */
  WithSeparatorAbove,
  /** Its group header ([PopupItem.groupHeaderTextAbove]) is drawn above it. */
  WithGroupHeaderAbove
}

val PopupItem.isEnabled: Boolean get() = style.contains(PopupItemStyle.Enabled)

val PopupItem.isExpandable: Boolean get() = style.contains(PopupItemStyle.Expandable)

val PopupItem.isClosableOnExecute: Boolean get() = style.contains(PopupItemStyle.ClosableOnExecute)

val PopupItem.isWithSeparatorAbove: Boolean get() = style.contains(PopupItemStyle.WithSeparatorAbove)

val PopupItem.isWithGroupHeaderAbove: Boolean get() = style.contains(PopupItemStyle.WithGroupHeaderAbove) && groupHeaderTextAbove != null

/** Something can be done with it: executed or expanded. */
val PopupItem.isWithActions: Boolean get() = isEnabled || isExpandable

/** Search ranks it by its text; an item without a text is kept in place at the end. */
val PopupItem.isSortable: Boolean get() = displayName.text.isNotEmpty()
