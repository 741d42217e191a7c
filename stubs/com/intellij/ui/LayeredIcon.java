// Stand-in for the host platform's LayeredIcon: icons painted over each other, each at its own offset.
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class LayeredIcon implements Icon {
  private final Icon[] myIcons;
  private final int[] myX;
  private final int[] myY;

  public LayeredIcon(int layerCount) {
    myIcons = new Icon[layerCount];
    myX = new int[layerCount];
    myY = new int[layerCount];
  }

  public void setIcon(Icon icon, int layer, int x, int y) {
    myIcons[layer] = icon;
    myX[layer] = x;
    myY[layer] = y;
  }

  public Icon getIcon(int layer) {
    return myIcons[layer];
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (int i = 0; i < myIcons.length; i++) {
      if (myIcons[i] != null) myIcons[i].paintIcon(c, g, x + myX[i], y + myY[i]);
    }
  }

  /**
   * The width is measured from the icon's origin, so a layer at a negative offset is cut off here;
   * the platform class measures from the leftmost layer and shifts the painting to match.
   */
  @Override
  public int getIconWidth() {
    int width = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) width = Math.max(width, myX[i] + myIcons[i].getIconWidth());
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) height = Math.max(height, myY[i] + myIcons[i].getIconHeight());
    return height;
  }

  /** The icons painted over each other, the first at the bottom. */
  public static LayeredIcon create(Icon... icons) {
    LayeredIcon result = new LayeredIcon(icons.length);
    for (int i = 0; i < icons.length; i++) result.setIcon(icons[i], i, 0, 0);
    return result;
  }
}
