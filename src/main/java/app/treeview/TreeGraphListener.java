/*
 * Keeps a tree held by the registry in step with graph events and forwards each change as a
 * TreeChange. Creation events 0 and 6 add a tree node, record it in both direction maps and link
 * it to the tree node of its graph's root. Event 3 removes the tree node and its graph-to-tree
 * entry. Event 2 ungroups a group node, moves a node out of a parent group, tells the graph state
 * and fires kind 1. Event 11 re-parents the tree nodes of nodes moved between graphs. Events 12
 * and 13 only fire kinds 10 and 11.
 */
package app.treeview;

class TreeGraphListener implements app.graph.GraphEventListener {
  private final NodePainterRegistry registry;

  TreeGraphListener(NodePainterRegistry registry) {
    this.registry = registry;
  }

  public void onGraphEvent(app.graph.GraphEvent e) {
    boolean empty = NodePainterRegistry.flag;

    switch(e.getType()) {
      case 11:
        {
          // Raised by the graph the nodes left, once they moved: the destination graph is taken
          // from the first node, so all listed nodes are expected to go to one graph. An empty
          // list changes nothing and fires nothing.
          app.graph.NodeList nl = (app.graph.NodeList) e.getData();

          if( nl.size() > 0 ) {
            app.graph.Graph2 source = e.getGraph();
            app.graph.Graph2 destination = nl.firstNode().getGraph();

            // The branch taken depends on registry.isAncestor for the anchor nodes of the two
            // graphs.
            app.graph.Node2 sourceNode = registry.getAnchorNode(source);

            app.graph.Node2 destinationNode = registry.getAnchorNode(destination);


            if( registry.isAncestor(destinationNode, sourceNode) ) {
              // When the check holds, each moved tree node is reattached under the tree node of
              // the source graph's anchor. The change is reported against the inner graph of that
              // anchor.
              app.graph.Node2 destArtifact = NodePainterRegistry.toTreeNode(registry, sourceNode);

              app.graph.NodeCursor c = nl.cursor();
              for(;;) {
                if( c.isValid() ) {
                  app.graph.Node2 source2 = c.getNode();

                  app.graph.Node2 artifact2 =
                    NodePainterRegistry.toTreeNode(registry, source2);

                  // The first in edge is read before the move, while it still belongs to the
                  // node's old position.
                  app.graph.Edge2 pred = artifact2.firstInEdge();

                  NodePainterRegistry.moveTreeNode(
                    registry,
                    artifact2,
                    destArtifact,
                    pred,
                    registry.isFolderNode(source2) || registry.isGroupNode(source2));

                  c.moveToChild();
                } else {
                  break;
                }

                if( empty ) break;
              }

              registry.fireChange(
                  new TreeChange(
                    registry,
                    (byte) 3,
                    NodePainterRegistry.innerGraphOf(registry, NodePainterRegistry.toGraphNode(registry, destArtifact)),
                    nl));
            } else {
              // Otherwise the nodes go under the tree node of the destination anchor's parent, and
              // the change is reported against the source graph.
              app.graph.Node2 destArtifact = NodePainterRegistry.toTreeNode(registry, registry.getParentNode(destinationNode));

              app.graph.NodeCursor c = nl.cursor();
              for(;;) {
                if( c.isValid() ) {
                  app.graph.Node2 source2 = c.getNode();
                  app.graph.Node2 artifact2 =
                    NodePainterRegistry.toTreeNode(registry, source2);
                  app.graph.Edge2 pred = artifact2.firstInEdge();

                  if( empty ) break;

                  NodePainterRegistry.moveTreeNode(
                      registry,
                      artifact2,
                      destArtifact,
                      pred,
                      registry.isFolderNode(source2) || registry.isGroupNode(source2));
                  c.moveToChild();
                } else {
                  break;
                }
              }

              registry.fireChange(
                  new TreeChange(
                    registry,
                    (byte) 3,
                    source,
                    nl));
            }
          }
        }
        break;

      case 2:
        {
          app.graph.Node2 destinationNode = (app.graph.Node2)e.getData();

          // A group node first has its children detached and is then ungrouped.
          if( registry.isGroupNode(destinationNode) ) {
            registry.detachNodes(new app.graph.NodeList(registry.getChildren(destinationNode)));
            registry.ungroup(destinationNode);
          }

          app.graph.Node2 groupNode = registry.getParentNode(destinationNode);
          // A node whose parent is a group is moved to its graph's anchor node before the graph
          // state is told it was removed.
          if( registry.isGroupNode(groupNode) ) {
            registry.moveNodes(
                new app.graph.NodeList(destinationNode),
                registry.getAnchorNode(e.getGraph()));
          }

          NodePainterRegistry.getGraphState(registry, e.getGraph()).nodeRemoved((app.graph.Node2)e.getData());

          registry.fireChange(
              new TreeChange(
                registry,
                (byte) 1,
                e.getGraph(),
                e.getData()));
        }
        break;

      case 3:
        {
          app.graph.Node2 source = (app.graph.Node2)e.getData();

          // The tree node is looked up before its map entry is removed, since the lookup needs
          // that entry.
          app.graph.Node2 artifact = (app.graph.Node2) NodePainterRegistry.getGraphToTreeNodes(registry).get(source);

          NodePainterRegistry.getTree(registry).removeNode(artifact);

          NodePainterRegistry.getGraphToTreeNodes(registry).remove(source);
        }
        break;


      case 0:
      case 6:
        {
          app.graph.Node2 source = (app.graph.Node2)e.getData();
          app.graph.Graph2 parent = e.getGraph();

          app.graph.Node2 artifactParent = (app.graph.Node2) NodePainterRegistry.getGraphRoots(registry).get(parent);

          app.graph.Node2 artifactNode = NodePainterRegistry.getTree(registry).createNode();

          NodePainterRegistry.getGraphToTreeNodes(registry).put(source, artifactNode);

          // Both maps and the tree edge are in place before the change fires, so listeners see the
          // new node fully linked.
          NodePainterRegistry.getTreeToGraphNodes(registry).set(
              artifactNode,
              source);

          NodePainterRegistry.getTree(registry).createEdge(
              artifactNode,
              artifactParent);


          registry.fireChange(
              new TreeChange(
                registry,
                (byte) 0,
                e.getGraph(),
                e.getData()));
        }
        break;
      case 12:
        {
          registry.fireChange(new TreeChange(
                registry,
                (byte) 10,
                null,
                null));
        }
        break;
      case 13:
        {
          registry.fireChange(
        		  new TreeChange(
        				  registry,
        				  (byte) 11, null, null));
        }
        break;
    }
  }
}
