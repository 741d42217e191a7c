// Stand-in for the host platform's IconLoader: an icon found among a class loader's resources by its path. The art
// is not drawn in this headless host, so the icon is a placeholder of the usual size that keeps its path.
package com.intellij.openapi.util;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public final class IconLoader {
  private IconLoader() {
  }

  /** An icon at a resource. */
  public static final class ResourceIcon implements Icon {
    private final URL myUrl;

    ResourceIcon(URL url) {
      myUrl = url;
    }

    public URL getUrl() {
      return myUrl;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }

    @Override
    public String toString() {
      return "ResourceIcon(" + myUrl + ")";
    }
  }

  /** The icon at [path] among [classLoader]'s resources, or null when there is none. */
  public static Icon findIcon(String path, ClassLoader classLoader) {
    URL url = classLoader.getResource(path.startsWith("/") ? path.substring(1) : path);
    return url == null ? null : new ResourceIcon(url);
  }

  /** A greyed copy of [icon], as a disabled component shows it. */
  public static Icon getDisabledIcon(Icon icon) {
    if (icon == null) return null;
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), java.awt.image.BufferedImage.TYPE_INT_ARGB);
    java.awt.Graphics2D g = image.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return new javax.swing.ImageIcon(javax.swing.GrayFilter.createDisabledImage(image));
  }
}
