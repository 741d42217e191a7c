/*
 * Adds drag-and-drop to a JTree that shows the registry's graph nodes. The selected tree paths are
 * exported as a move. On import, the dragged nodes are re-parented under a target taken from the
 * tree's current selection. A plain target node passes the drop to its parent, or to its graph
 * when it has none, in which case the dragged nodes get a null parent. After an accepted import,
 * the views of the root graph and of the group nodes' inner graphs are updated.
 */
package app.treeview;

import app.nodes.Canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class TreeTransferHandler extends TransferHandler {
  private NodePainterRegistry owner;

  public TreeTransferHandler(NodePainterRegistry registry) {
    owner = registry;
  }

  protected Transferable createTransferable(JComponent c) {
    JTree tree = (JTree)c;
    TreePath[] paths = tree.getSelectionPaths();
    return new PathTransferable(paths);
  }

  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  public boolean importData(JComponent c, Transferable t) {
   boolean result = false;

   boolean empty = NodePainterRegistry.flag;

   if( canImport(c, t.getTransferDataFlavors() ) ) {
      // Flavor and I/O failures are swallowed and the method returns false without refreshing.
      try {
        TreePath[] paths = (TreePath[])t.getTransferData(PathTransferable.FLAVOR);

        // The drop target is the tree's selection at import time. With no selection nothing moves,
        // but the views are still refreshed and true is returned.
        TreePath dest = ((JTree)c).getSelectionPath();
        if(dest != null ) {
          app.graph.NodeList nodes = new app.graph.NodeList();

          int i = 0;

          while( i < paths.length ) {
            Object sn = paths[i].getLastPathComponent();

            boolean isNode = sn instanceof app.graph.Node2;

            if( empty ) return isNode;

            // Path ends that are not Node2 objects are skipped.
            if( isNode ) {
              nodes.add(sn);
            }

            i++;

            if( empty ) break;
          }

          Object destNode = dest.getLastPathComponent();

          if( destNode instanceof app.graph.Node2 ) {
            app.graph.Node2 destination = (app.graph.Node2) destNode;

            // a plain node drops into its parent, or into its graph when it has none
            if( owner.isNormalNode(destination) ) {
              app.graph.Node2 group = owner.getParentNode(destination);

              if( group == null ) {
                destNode = destination.getGraph();
                if( empty ) {
                  destination = group;
                }
              } else {
                destination = group;
              }
            }


            // Only a folder or group node accepts the dragged nodes. A plain node with no parent
            // fails this check and falls through to the graph case below.
            if( owner.isFolderNode(destination) || owner.isGroupNode(destination)) {
              app.graph.Node2 target = destination;
              owner.setParentNode(nodes,target);
            }
          }

          // Dropping onto a top-level plain node sets a null parent for every dragged node.
          if(destNode instanceof app.graph.Graph2) {
            app.graph.Node2 target = null;
            owner.setParentNode(nodes,target);
          }
        }

        refreshTree();

        result = true;
     } catch( UnsupportedFlavorException e ) {
     } catch( IOException e2 ) {
     }
   }

   return result;
  }

	private void refreshTree() {
		boolean empty = NodePainterRegistry.flag;
		
		((Canvas)owner.getRootGraph()).updateViews();
    
		// Besides the root graph, the inner graph of each group node from getGroupNodes is
		// refreshed.
		app.graph.NodeCursor c = owner.getGroupNodes(owner.getRootGraph(),true).cursor();
    
		while( c.isValid() ) {
			app.graph.Node2 side = c.getNode();
        
			((Canvas)owner.getInnerGraph(side)).updateViews();
        
			c.moveToChild();
        
			if( empty ) break;
		}
	}
  
  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    boolean empty = NodePainterRegistry.flag;
    
    int i = 0;
    // Accepts as soon as any offered flavor equals PathTransferable.FLAVOR. An empty array returns
    // false.
    while( i < flavors.length ) {
      boolean matches = PathTransferable.FLAVOR.equals(flavors[i]);
      
      if( empty ) {
        return matches;
      }
      
      if( matches ) {
        return true;
      }
      
      i++;
      
      if( empty ) break;
    }
    
    return false;
  }
}
