package com.jetbrains.rider.settings.naming

import com.intellij.util.ui.ColumnInfo
import javax.swing.table.TableCellRenderer

/** The narrow column telling how a rule item stands against the saved settings. */
internal class ModificationColumnInfo : ColumnInfo<Any, Any>("") {
  private val myRenderer = DefaultTableCellRendererWithoutFocus()

  override fun getRenderer(o: Any): TableCellRenderer = myRenderer

  override fun valueOf(o: Any): Any? = (o as? NamingTreeNode)?.model?.state?.valueOrNull
}

/** The column showing a name written as the rule item's policy asks. */
internal class PreviewColumnInfo : ColumnInfo<Any, Any>("") {
  private val myRenderer = PreviewCellRenderer()

  override fun getRenderer(o: Any): TableCellRenderer = myRenderer

  override fun valueOf(o: Any): Any? = (o as? NamingTreeNode)?.model
}
