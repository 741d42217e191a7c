// Stand-in for the host platform's TextAttributes: how a piece of text is painted (colours and font style).
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Objects;

/**
 * Keeps only foreground, background and font type; the platform's class also holds effect colour,
 * effect type and error stripe colour, which this stub lacks.
 */
public class TextAttributes implements Cloneable {
  private Color myForegroundColor;
  private Color myBackgroundColor;
  private int myFontType;

  public TextAttributes() {
  }

  public TextAttributes(Color foregroundColor, Color backgroundColor, int fontType) {
    myForegroundColor = foregroundColor;
    myBackgroundColor = backgroundColor;
    myFontType = fontType;
  }

  public Color getForegroundColor() {
    return myForegroundColor;
  }

  public void setForegroundColor(Color color) {
    myForegroundColor = color;
  }

  public Color getBackgroundColor() {
    return myBackgroundColor;
  }

  public void setBackgroundColor(Color color) {
    myBackgroundColor = color;
  }

  /** Font.PLAIN, BOLD, ITALIC or both. */
  public int getFontType() {
    return myFontType;
  }

  public void setFontType(int fontType) {
    myFontType = fontType;
  }

  @Override
  public TextAttributes clone() {
    return new TextAttributes(myForegroundColor, myBackgroundColor, myFontType);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextAttributes other && Objects.equals(myForegroundColor, other.myForegroundColor) &&
           Objects.equals(myBackgroundColor, other.myBackgroundColor) && myFontType == other.myFontType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myForegroundColor, myBackgroundColor, myFontType);
  }

  @Override
  public String toString() {
    return "TextAttributes[fg=" + myForegroundColor + ", bg=" + myBackgroundColor + ", font=" + myFontType + "]";
  }
}
