// Stand-in for the host platform's BooleanTableCellEditor: a check box editing a yes/no cell; a click commits it.
package com.intellij.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;

public class BooleanTableCellEditor extends DefaultCellEditor {
  public BooleanTableCellEditor() {
    super(new JCheckBox());
    ((JCheckBox)getComponent()).setHorizontalAlignment(JCheckBox.CENTER);
  }
}
