// Stand-in for the host platform's SimpleColoredComponent: an icon and text fragments, each with its attributes.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public class SimpleColoredComponent extends JComponent {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private Icon myIcon;

  public void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myFragments.add(fragment);
    myAttributes.add(attributes);
    repaint();
  }

  public void clear() {
    myFragments.clear();
    myAttributes.clear();
    myIcon = null;
  }

  /** The icon; an empty one while none is set. */
  public Icon getIcon() {
    return myIcon != null ? myIcon : EMPTY_ICON;
  }

  private static final Icon EMPTY_ICON = new javax.swing.ImageIcon(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB));

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  /** The text: the fragments one after the other. */
  @Override
  public String toString() {
    return String.join("", myFragments);
  }
}
