// Stand-in for the host platform's JBList: a Swing list.
package com.intellij.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  public JBList() {
  }

  public JBList(ListModel<E> model) {
    super(model);
  }

  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText("Nothing to show");

  /** The text shown while the list is empty. */
  public com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }

  public void setEmptyText(String text) {
    myEmptyText.setText(text);
  }
}
