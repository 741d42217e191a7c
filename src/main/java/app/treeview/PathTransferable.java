/*
 * Carries an array of Swing tree paths through data transfer under a single flavor, and hands back
 * the same array it was built with.
 */
package app.treeview;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.TreePath;

/**
 * Tree paths being dragged within a JVM.
 */
class PathTransferable implements Transferable {
  static final DataFlavor FLAVOR = new DataFlavor(TreePath[].class, "tree paths");

  private final TreePath[] paths;

  PathTransferable(TreePath[] paths) {
    this.paths = paths;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {FLAVOR};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return FLAVOR.equals(flavor);
  }

  /**
   * Any flavor other than FLAVOR, null included, is refused with UnsupportedFlavorException before
   * the paths are returned.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    return paths;
  }
}
