// Stand-in for the host platform's HintHint: where a hint is shown and the font and colour of its text.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;

public class HintHint {
  private final Component myOriginalComponent;
  private final Point myOriginalPoint;
  private Font myFont;
  private Color myTextForeground;

  public HintHint(Component originalComponent, Point originalPoint) {
    myOriginalComponent = originalComponent;
    myOriginalPoint = originalPoint;
  }

  public HintHint setFont(Font font) {
    myFont = font;
    return this;
  }

  public Font getTextFont() {
    return myFont;
  }

  public HintHint setTextFg(Color color) {
    myTextForeground = color;
    return this;
  }

  public Color getTextForeground() {
    return myTextForeground;
  }
}
