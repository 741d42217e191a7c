package app.nodes;

import java.awt.RenderingHints;

/**
 * Rendering hints of the graph painters: whether group icons are drawn and the zoom below which
 * nested content shows only details.
 */
public final class RenderingKeys {
  public static final RenderingHints.Key KEY_GROUP_ICONS = new Key(1, "group icons");
  public static final Object VALUE_GROUP_ICONS_ON = "on";
  public static final Object VALUE_GROUP_ICONS_OFF = "off";
  public static final RenderingHints.Key KEY_DETAIL_ZOOM = new Key(2, "detail zoom");

  private RenderingKeys() {
  }

  private static final class Key extends RenderingHints.Key {
    private final String name;

    Key(int id, String name) {
      super(id);
      this.name = name;
    }

    public boolean isCompatibleValue(Object value) {
      return value == null || (intKey() == 2 ? value instanceof Double : value instanceof String);
    }

    public String toString() {
      return name;
    }
  }
}
