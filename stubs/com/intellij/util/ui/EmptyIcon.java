// Stand-in for the host platform's EmptyIcon: an icon that paints nothing.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class EmptyIcon implements Icon {
  public static final Icon ICON_16 = create(16);

  private final int myWidth;
  private final int myHeight;

  private EmptyIcon(int width, int height) {
    myWidth = width;
    myHeight = height;
  }

  public static EmptyIcon create(int size) {
    return new EmptyIcon(size, size);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    // The size stays as given; the platform's EmptyIcon scales it with the UI scale factor.
    return myWidth;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
