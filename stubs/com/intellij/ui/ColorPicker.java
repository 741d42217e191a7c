// Stand-in for the host platform's ColorPicker: in this headless host it prints its title and the current
// colour and reads the new one as a typed line (#RRGGBB, #RRGGBBAA when the alpha is asked for, or r,g,b[,a]);
// an empty line cancels.
package com.intellij.ui;

import com.intellij.idea.HostConsole;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

public final class ColorPicker {
  private ColorPicker() {
  }

  /**
   * The parent and opacityInPercent are ignored; the platform uses the parent to own its dialog
   * and, when the flag is set, shows opacity as a percentage.
   */
  public static Color showDialog(Component parent, String caption, Color preselectedColor, boolean enableOpacity,
                                 List<? extends ColorPickerListener> listeners, boolean opacityInPercent) {
    HostConsole.getOutput().println("[" + caption + "] current: " + (preselectedColor == null ? "none" : format(preselectedColor, enableOpacity)));
    while (true) {
      String line = HostConsole.ask(enableOpacity ? "colour (#RRGGBBAA or r,g,b,a; empty line cancels): " : "colour (#RRGGBB or r,g,b; empty line cancels): ");
      if (line == null || line.isBlank()) {
        for (ColorPickerListener listener : listeners) listener.closed(null);
        return null;
      }
      try {
        Color color = parse(line.trim(), enableOpacity);
        for (ColorPickerListener listener : listeners) {
          listener.colorChanged(color);
          listener.closed(color);
        }
        return color;
      }
      catch (IllegalArgumentException e) {
        HostConsole.getOutput().println("Not a colour: " + line.trim());
      }
    }
  }

  private static String format(Color color, boolean withAlpha) {
    return withAlpha ? String.format("#%02X%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha())
                     : String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
  }

  private static Color parse(String text, boolean withAlpha) {
    if (text.startsWith("#")) {
      String hex = text.substring(1);
      if (hex.length() != 6 && !(withAlpha && hex.length() == 8)) throw new IllegalArgumentException(text);
      long value = Long.parseLong(hex, 16);
      return hex.length() == 6 ? new Color((int)value) : new Color((int)(value >> 24) & 0xFF, (int)(value >> 16) & 0xFF, (int)(value >> 8) & 0xFF, (int)value & 0xFF);
    }
    String[] parts = text.split(",");
    if (parts.length != 3 && !(withAlpha && parts.length == 4)) throw new IllegalArgumentException(text);
    int[] c = new int[4];
    c[3] = 255;
    for (int i = 0; i < parts.length; i++) c[i] = Integer.parseInt(parts[i].trim());
    return new Color(c[0], c[1], c[2], c[3]);
  }
}
