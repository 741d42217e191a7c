// Stand-in for the host platform's JBImageIcon: an icon painting an image.
package com.intellij.util.ui;

import javax.swing.ImageIcon;
import java.awt.Image;

public class JBImageIcon extends ImageIcon {
  public JBImageIcon(Image image) {
    super(image);
  }
}
