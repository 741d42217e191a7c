package com.jetbrains.rider.settings.simple

import com.intellij.ui.components.JBList
import com.jetbrains.rider.model.PathChooserOptionItem
import com.jetbrains.rider.model.StringOptionItem
import com.jetbrains.rider.model.StringSetOptionItem
import java.awt.LayoutManager
import java.util.concurrent.atomic.AtomicReference
import javax.swing.AbstractListModel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A list model over [items] whose changes the list control reports itself. */
abstract class SimpleListControlModel : AbstractListModel<String>() {
  public override fun fireIntervalAdded(source: Any?, index0: Int, index1: Int) = super.fireIntervalAdded(source, index0, index1)
  public override fun fireIntervalRemoved(source: Any?, index0: Int, index1: Int) = super.fireIntervalRemoved(source, index0, index1)
  public override fun fireContentsChanged(source: Any?, index0: Int, index1: Int) = super.fireContentsChanged(source, index0, index1)
}

/** The string list control's rows: its local copy of the items. */
class RiderSimpleStringListControlListModelClosure(private val items: MutableList<String>) : SimpleListControlModel() {
  override fun getSize() = items.size
  override fun getElementAt(index: Int) = items[index]
}

/** The string list control's Add action. */
class RiderSimpleStringListControlActionGroupClosure(
  private val control: RiderSimpleStringListControl, private val items: MutableList<String>,
  private val listModel: RiderSimpleStringListControlListModelClosure, private val list: JBList<String>, private val model: StringSetOptionItem
) : () -> Unit {
  override fun invoke() = RiderSimpleStringListControl.addItem(control, items, listModel, list, model)
}

/** The string list control's Edit action. */
class RiderSimpleStringListControlActionGroupClosure2(
  private val list: JBList<String>, private val control: RiderSimpleStringListControl, private val items: MutableList<String>,
  private val listModel: RiderSimpleStringListControlListModelClosure, private val model: StringSetOptionItem
) : () -> Unit {
  override fun invoke() = RiderSimpleStringListControl.editItem(list, control, items, listModel, model)
}

/** The file list control's rows: the list it holds now (replaced whole when the backend sends new items). */
class RiderSimpleFileListControlListModelClosure(private val items: AtomicReference<MutableList<String>?>) : SimpleListControlModel() {
  override fun getSize() = items.get()?.size ?: 0
  override fun getElementAt(index: Int) = items.get()!![index]
}

/** The file list control's Add action. */
class RiderSimpleFileListControlActionGroupClosure(
  private val items: AtomicReference<MutableList<String>?>, private val listModel: RiderSimpleFileListControlListModelClosure,
  private val list: JBList<String>, private val control: RiderSimpleFileListControl
) : () -> Unit {
  override fun invoke() = control.newItem(items, listModel, list)
}

/** The file list control's Edit action. */
class RiderSimpleFileListControlActionGroupClosure2(
  private val list: JBList<String>, private val items: AtomicReference<MutableList<String>?>,
  private val listModel: RiderSimpleFileListControlListModelClosure, private val control: RiderSimpleFileListControl
) : () -> Unit {
  override fun invoke() = control.editItem(list, items, listModel)
}

/** Any change of a text field's text. */
abstract class TextChangeListener : DocumentListener {
  abstract fun changed()
  override fun insertUpdate(e: DocumentEvent) = changed()
  override fun removeUpdate(e: DocumentEvent) = changed()
  override fun changedUpdate(e: DocumentEvent) = changed()
}

/** A string option's field: the typed text becomes the option's value. */
class SimpleOptionsPageConvertClosure6(private val option: StringOptionItem, private val textField: JTextField) : TextChangeListener() {
  override fun changed() = option.value.set(textField.text)
}

/** A path option's field: the typed path becomes the option's path, unless the field is being set from the path. */
class SimpleOptionsPageConvertClosure12(
  private val setInProgress: AtomicReference<Boolean?>, private val item: PathChooserOptionItem, private val textBox: JTextField
) : TextChangeListener() {
  override fun changed() {
    if (setInProgress.get() != true) item.path.set(textBox.text)
  }
}

/** The panel of a two-sided option. */
class SimpleOptionsPageConvertPanelClosure(layout: LayoutManager) : JPanel(layout)
