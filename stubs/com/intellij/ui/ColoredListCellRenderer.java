// Stand-in for the host platform's ColoredListCellRenderer: a list cell made of text fragments the subclass
// appends for each value (kept as plain text with their attributes).
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    myFragments.clear();
    myAttributes.clear();
    customizeCellRenderer((JList<T>)list, value, index, selected, hasFocus);
    setText(String.join("", myFragments));
    return this;
  }

  protected abstract void customizeCellRenderer(JList<T> list, T value, int index, boolean selected, boolean hasFocus);

  public final void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public final void append(String fragment, SimpleTextAttributes attributes) {
    myFragments.add(fragment);
    myAttributes.add(attributes);
  }

  /** The fragments appended for the last value rendered. */
  public List<String> getFragments() {
    return new ArrayList<>(myFragments);
  }
}
