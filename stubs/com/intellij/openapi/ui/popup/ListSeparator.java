// Stand-in for the host platform's ListSeparator: a line, with an optional text and icon, above an item of a list popup.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class ListSeparator {
  private final String myText;
  private final Icon myIcon;

  public ListSeparator() {
    this("");
  }

  public ListSeparator(String text) {
    this(text, null);
  }

  public ListSeparator(String text, Icon icon) {
    myText = text == null ? "" : text;
    myIcon = icon;
  }

  public String getText() {
    return myText;
  }

  public Icon getIcon() {
    return myIcon;
  }
}
