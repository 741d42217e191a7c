// Stand-in for the host platform's ColorKey: the name of a colour of the colour scheme, with its default.
package com.intellij.openapi.editor.colors;

public final class ColorKey {
  private final String myName;
  private final java.awt.Color myDefault;

  private ColorKey(String name, java.awt.Color defaultColor) {
    myName = name;
    myDefault = defaultColor;
  }

  public static ColorKey createColorKey(String name, java.awt.Color defaultColor) {
    return new ColorKey(name, defaultColor);
  }

  public String getExternalName() {
    return myName;
  }

  public java.awt.Color getDefaultColor() {
    return myDefault;
  }
}
