// Stand-in for the host platform's ColorPickerListener: told of the colour chosen in a colour picker.
package com.intellij.ui;

import java.awt.Color;

public interface ColorPickerListener {
  void colorChanged(Color color);

  void closed(Color color);
}
