// Stand-in for the host platform's RelativePoint: a point given relative to a component.
package com.intellij.ui.awt;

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

  /** The point relative to [component]: the same point when it is the component it was given for. */
  public Point getPoint(Component component) {
    if (component == myComponent || component == null || myComponent == null) return new Point(myPoint);
    Point res = new Point(myPoint);
    for (Component c = myComponent; c != null && c != component; c = c.getParent()) res.translate(c.getX(), c.getY());
    for (Component c = component; c != null && c != myComponent; c = c.getParent()) res.translate(-c.getX(), -c.getY());
    return res;
  }
}
