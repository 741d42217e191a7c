/*
 * Paints a fixed 16-by-16 plus sign: a white square outlined in black, crossed by one vertical and
 * one horizontal stroke, with the caller's colour restored afterwards.
 */
package app.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ExpandIcon implements Icon {
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color old = g.getColor();
    
		g.setColor(Color.white);
		g.fillRect(x + 1, y + 1, 14, 14);
		g.setColor(Color.black);
		g.drawLine(x + 8, y + 4, x + 8, y + 12);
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
