// Stand-in for the host platform's IconUtil: icons drawn at another scale.
package com.intellij.util;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class IconUtil {
  private IconUtil() {
  }

  /** [icon] drawn [scale] times its size. */
  public static Icon scale(Icon icon, double scale) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
          g2.translate(x, y);
          g2.scale(scale, scale);
          icon.paintIcon(c, g2, 0, 0);
        }
        finally {
          g2.dispose();
        }
      }

      @Override
      public int getIconWidth() {
        return (int)Math.ceil(icon.getIconWidth() * scale);
      }

      @Override
      public int getIconHeight() {
        return (int)Math.ceil(icon.getIconHeight() * scale);
      }
    };
  }
}
