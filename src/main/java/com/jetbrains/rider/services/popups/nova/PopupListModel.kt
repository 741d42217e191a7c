package com.jetbrains.rider.services.popups.nova

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISource
import javax.swing.ListModel

/** The items a popup shows, after its filters, with the selection and what can be done with the selected item. */
interface PopupListModel : ListModel<PopupItem> {
  /** Fired once new contents have been committed to the list. */
  val commitModel: ISource<Unit>
  /** Fired with the selected index each time it changes. */
  val commitSelectedIndex: ISource<Int?>

  var searchHost: SearchHost
  val filtersCascade: PopupItemsFiltersCascade

  val selectedIndex: IProperty<Int?>
  val selectedItem: IPropertyView<PopupItem?>

  /** Executes the selected item (expands it when it is disabled); true when something was done. */
  fun executeSelectedItem(registerPostponedExecutionHook: (() -> Unit) -> Unit): Boolean

  /** Expands the selected item; true when it could be expanded. */
  fun expandSelectedItem(): Boolean

  /** Asks to delete the selected item; true when there was one. */
  fun deleteSelectedItem(): Boolean
}
