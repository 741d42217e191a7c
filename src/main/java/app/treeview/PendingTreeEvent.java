package app.treeview;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * A tree model event held back while a batch is open, with its kind: 0 removed, 1 inserted,
 * 2 changed.
 */
final class PendingTreeEvent {
  final TreeModelEvent event;
  final byte kind;

  PendingTreeEvent(TreeModelEvent event, byte kind) {
    this.event = event;
    this.kind = kind;
  }

  /**
   * Sends the event to a snapshot of the listeners, as its kind says.
   */
  void dispatch(List listeners) {
    if (listeners == null) {
      return;
    }
    Object[] l = listeners.toArray();
    for (int i = 0; i < l.length; i++) {
      TreeModelListener t = (TreeModelListener) l[i];
      switch (kind) {
        case 0:
          t.treeNodesRemoved(event);
          break;
        case 1:
          t.treeNodesInserted(event);
          break;
        default:
          t.treeNodesChanged(event);
          break;
      }
    }
  }
}
