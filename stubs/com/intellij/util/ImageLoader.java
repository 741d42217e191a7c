// Stand-in for the host platform's ImageLoader: image scaling.
package com.intellij.util;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.Graphics2D;

public final class ImageLoader {
  private ImageLoader() {
  }

  /** The image drawn at scale times its size (at least one pixel each way). */
  public static Image scaleImage(Image image, double scale) {
    int width = Math.max(1, (int)Math.round(image.getWidth(null) * scale));
    int height = Math.max(1, (int)Math.round(image.getHeight(null) * scale));
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, width, height, null);
    }
    finally {
      g.dispose();
    }
    return result;
  }
}
