// Stand-in for the host platform's ComponentUtil: Swing component tree helpers.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Window;

public final class ComponentUtil {
  private ComponentUtil() {
  }

  /** The topmost parent of [component]: the first window above it, or the last parent when it is in none. */
  public static Component findUltimateParent(Component component) {
    if (component == null) return null;
    Component parent = component;
    while (!(parent instanceof Window) && parent.getParent() != null) parent = parent.getParent();
    return parent;
  }
}
