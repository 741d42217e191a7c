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

  public static <T extends javax.swing.Icon> T scale(T icon) {
    return icon;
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

    public static Border empty(int top, int left, int bottom, int right) {
      return new EmptyBorder(top, left, bottom, right);
    }
  }
}
