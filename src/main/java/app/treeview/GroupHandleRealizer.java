package app.treeview;

/**
 * The handles of a group node in a hierarchy.
 */
class GroupHandleRealizer extends HandleRealizer {
  GroupHandleRealizer(GroupNodeRealizer owner) {
    super(owner);
  }
}
