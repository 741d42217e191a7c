package app.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The group state icons: a plus on a collapsed group, a minus on an expanded one.
 */
final class GroupIcons {
  static final Icon COLLAPSED_ICON = new ExpandIcon();
  static final Icon EXPANDED_ICON = new CollapseIcon();

  private GroupIcons() {
  }

  /**
   * 16x16: a black minus sign inside a white square with a black border.
   */
  private static final class CollapseIcon implements Icon {
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Color old = g.getColor();
      g.setColor(Color.white);
      g.fillRect(x + 1, y + 1, 14, 14);
      g.setColor(Color.black);
      g.drawLine(x + 4, y + 8, x + 12, y + 8);
      g.drawRect(x + 1, y + 1, 14, 14);
      g.setColor(old);
    }

    public int getIconWidth() {
      return 16;
    }

    public int getIconHeight() {
      return 16;
    }
  }
}
