// Stand-in for the host platform's RelativePoint: a point in a component's coordinates, and where that is on the screen.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = new Point(point);
  }

  public Component getComponent() {
    return myComponent;
  }

  public Point getPoint() {
    return new Point(myPoint);
  }

  /** The point on the screen; a component that is not shown counts as being at the screen's origin. */
  public Point getScreenPoint() {
    Point point = new Point(myPoint);
    if (myComponent != null && myComponent.isShowing()) SwingUtilities.convertPointToScreen(point, myComponent);
    return point;
  }

  @Override
  public String toString() {
    return myPoint.x + "," + myPoint.y + " in " + (myComponent == null ? "the screen" : myComponent.getClass().getSimpleName());
  }

  /** The point relative to [component]: the same point when it is the component it was given for. */
  public Point getPoint(Component component) {
    if (component == myComponent || component == null || myComponent == null) return new Point(myPoint);
    Point res = new Point(myPoint);
    for (Component c = myComponent; c != null && c != component; c = c.getParent()) res.translate(c.getX(), c.getY());
    for (Component c = component; c != null && c != myComponent; c = c.getParent()) res.translate(-c.getX(), -c.getY());
    return res;
  }
}
