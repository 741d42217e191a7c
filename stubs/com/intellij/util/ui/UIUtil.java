// Stand-in for the host platform's UIUtil: the look-and-feel's icons (none in a headless JVM).
package com.intellij.util.ui;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class UIUtil {
  public static java.awt.Color getLabelTextForeground() {
    return java.awt.Color.BLACK;
  }

  /** Runs [runnable] now when on the UI thread, else later on it. */
  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (java.awt.EventQueue.isDispatchThread()) runnable.run(); else java.awt.EventQueue.invokeLater(runnable);
  }

  public static java.awt.Color getMenuItemDisabledForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("MenuItem.disabledForeground");
    return color != null ? color : java.awt.Color.GRAY;
  }

  public static java.awt.Color getToolTipForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("ToolTip.foreground");
    return color != null ? color : java.awt.Color.BLACK;
  }

  public static java.awt.Font getLabelFont() {
    return JBUI.Fonts.label();
  }

  public static java.awt.Color getTreeBackground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Tree.background");
    return color != null ? color : java.awt.Color.WHITE;
  }

  public static Icon getErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }

  public static Icon getWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static Icon getInformationIcon() {
    return UIManager.getIcon("OptionPane.informationIcon");
  }

  /** Whether the component is on screen; in a headless host, where nothing is, whether it and all its parents are visible. */
  public static boolean isShowing(java.awt.Component component) {
    if (component.isShowing()) return true;
    if (!java.awt.GraphicsEnvironment.isHeadless()) return false;
    for (java.awt.Component c = component; c != null; c = c.getParent()) {
      if (!c.isVisible()) return false;
    }
    return true;
  }

  /** The text colour of table cells in the current look and feel. */
  public static java.awt.Color getTableForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Table.foreground");
    return color != null ? color : java.awt.Color.BLACK;
  }

  /** The size class of a component's font. */
  public enum ComponentStyle {
    LARGE, REGULAR, SMALL, MINI
  }

  /** Runs the computation on the UI thread (at once when called there) and gives its result. */
  public static <T> T invokeAndWaitIfNeeded(com.intellij.openapi.util.Computable<T> computable) {
    if (java.awt.EventQueue.isDispatchThread()) return computable.compute();
    java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
    try {
      java.awt.EventQueue.invokeAndWait(() -> result.set(computable.compute()));
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new RuntimeException(e.getCause());
    }
    return result.get();
  }

  /** Whether the screen is a Retina one: never in this headless host. */
  public static boolean isRetina() {
    return false;
  }

  /** The background of lists. */
  public static java.awt.Color getListBackground() {
    return javax.swing.UIManager.getColor("List.background") != null ? javax.swing.UIManager.getColor("List.background") : java.awt.Color.WHITE;
  }
}
