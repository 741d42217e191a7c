/*
 * Paints eight handle squares on the owner's box, reading its position and size at each call.
 */
package app.treeview;

import app.nodes.GraphObject;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the resize handles of a node: small squares at its corners and side middles.
 */
public class HandleRealizer {
  private final GraphObject owner;

  public HandleRealizer(GraphObject owner) {
    this.owner = owner;
  }

  public GraphObject getOwner() {
    return owner;
  }

  public void paint(Graphics2D g) {
    double[] xs = {owner.getX(), owner.getX() + owner.getWidth() / 2, owner.getX() + owner.getWidth()};
    double[] ys = {owner.getY(), owner.getY() + owner.getHeight() / 2, owner.getY() + owner.getHeight()};
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        if (i != 1 || j != 1) {
          // Each 5 by 5 square starts 2 before its point; a 100 by 50 box at 0,0 gets squares at x
          // -2, 48, 98 and y -2, 23, 48.
          g.fill(new Rectangle2D.Double(xs[i] - 2, ys[j] - 2, 5, 5));
        }
      }
    }
  }
}
