// Stand-in for the host platform's ComboBox: a Swing combo box.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(javax.swing.ComboBoxModel<E> model) {
    super(model);
  }

  @SuppressWarnings("unchecked")
  public ComboBox(E[] items) {
    super(items);
  }

  /** As a table's cell editor, the editing stops once an item is chosen. */
  public void registerTableCellEditor(javax.swing.CellEditor cellEditor) {
    addActionListener(e -> cellEditor.stopCellEditing());
  }
}
