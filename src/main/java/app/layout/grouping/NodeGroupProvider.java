package app.layout.grouping;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;

import java.util.List;

/**
 * Gives the outline points (ArrowStyle values) that stand for a node's shape when a group is
 * fitted around it.
 */
public interface NodeGroupProvider
{
	List getPoints(CoreLayoutGraph graph, Node2 node);
}
