package app.treeview;

/**
 * Gives the opacity a group state icon is painted with.
 */
public interface AlphaProvider {
  float getAlpha();
}
