// Stand-in for the host platform's SimpleTextAttributes: the style and colours of a text fragment.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;
  public static final int STYLE_STRIKEOUT = 4;
  public static final int STYLE_WAVED = 8;
  public static final int STYLE_UNDERLINE = 16;
  public static final int STYLE_SEARCH_MATCH = 128;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_UNDERLINE, Color.BLUE);

  private final int myStyle;
  private final Color myFgColor;
  private final Color myBgColor;
  private final Color myWaveColor;

  public SimpleTextAttributes(int style, Color fgColor) {
    this(style, fgColor, null, null);
  }

  public SimpleTextAttributes(int style, Color fgColor, Color bgColor, Color waveColor) {
    myStyle = style;
    myFgColor = fgColor;
    myBgColor = bgColor;
    myWaveColor = waveColor;
  }

  public int getStyle() {
    return myStyle;
  }

  public Color getFgColor() {
    return myFgColor;
  }

  public Color getBgColor() {
    return myBgColor;
  }

  /** These attributes with [style] added and the colours given replacing those held (a null colour keeps the one held). */
  public SimpleTextAttributes derive(int style, Color fg, Color bg, Color wave) {
    // Here style is OR-ed in, so bold (1) derived with italic (2) gives 3; the platform replaces
    // the style and gives 2.
    return new SimpleTextAttributes(style == -1 ? myStyle : myStyle | style, fg != null ? fg : myFgColor, bg != null ? bg : myBgColor,
                                    wave != null ? wave : myWaveColor);
  }
}
