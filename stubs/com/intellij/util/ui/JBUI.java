// Stand-in for the host platform's JBUI: sizes and borders (no scaling in this headless host).
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
  private JBUI() {
  }

  public static int scale(int size) {
    return size;
  }

  public static float scale(float size) {
    return size;
  }

  public static <T extends javax.swing.Icon> T scale(T icon) {
    return icon;
  }

  public static java.awt.Insets insetsLeft(int left) {
    return new java.awt.Insets(0, left, 0, 0);
  }

  public static JBDimension size(int width, int height) {
    return new JBDimension(width, height);
  }

  public static final class Fonts {
    private Fonts() {
    }

    /** The font of ordinary labels in the current look and feel. */
    public static JBFont label() {
      java.awt.Font font = javax.swing.UIManager.getFont("Label.font");
      return new JBFont(font != null ? font : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13));
    }
  }

  public static final class Borders {
    private Borders() {
    }

    public static Border empty() {
      return empty(0);
    }

    public static Border empty(int offset) {
      return empty(offset, offset, offset, offset);
    }

    public static Border empty(int topAndBottom, int leftAndRight) {
      return empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    public static Border emptyLeft(int offset) {
      return empty(0, offset, 0, 0);
    }

    public static Border customLineBottom(java.awt.Color color) {
      return javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, color);
    }

    public static Border compound(Border outside, Border inside) {
      return javax.swing.BorderFactory.createCompoundBorder(outside, inside);
    }

    /**
     * Gives a plain EmptyBorder with the offsets exactly as passed, while the platform's version
     * returns a JBEmptyBorder scaled to the UI scale.
     */
    public static Border empty(int top, int left, int bottom, int right) {
      return new EmptyBorder(top, left, bottom, right);
    }
  }

  public static final class CurrentTheme {
    public static final class Label {
      public static java.awt.Color foreground() {
        java.awt.Color color = javax.swing.UIManager.getColor("Label.foreground");
        return color != null ? color : java.awt.Color.BLACK;
      }
    }

    public static final class CustomFrameDecorations {
      public static java.awt.Color separatorForeground() {
        return java.awt.Color.GRAY;
      }
    }

    public static final class ComplexPopup {
      public static final java.awt.Color HEADER_BACKGROUND = java.awt.Color.WHITE;
    }

    public static final class Focus {
      /**
       * Ignores active and always gives orange, whereas the platform picks separate theme colours
       * for active and inactive warning focus.
       */
      public static java.awt.Color warningColor(boolean active) {
        return java.awt.Color.ORANGE;
      }
    }

    public static final class Popup {
      public static java.awt.Color headerBackground(boolean active) {
        return active ? java.awt.Color.WHITE : java.awt.Color.LIGHT_GRAY;
      }
    }
  }
}
