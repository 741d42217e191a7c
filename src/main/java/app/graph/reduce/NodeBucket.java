package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;

/**
 * Group holding edges that are hidden and restored together with
 * the group's member nodes.
 * 
 *
 */

public class NodeBucket
	extends app.graph.order.Group
	implements app.layout.planar.decomposition.tree.TreeNode
{
	protected EdgeUpdate items;
	private boolean done;
	
	public NodeBucket()
	{
		items = new EdgeUpdate();
	}
	
	public void clearItems()
	{
		items.clear();
	}
	
	public void addItem(Edge2 v)
	{
		this.items.add(v);
	}
	
	public void removeItem(Edge2 v)
	{
		this.items.remove(v);
	}
						
	/**
	 * Hides this bucket's edges and shows the member nodes. copyInto undoes both steps in the
	 * opposite order.
	 */
	public void mergeInto(app.graph.Graph2 g)
	{
		app.graph.PointIterator i = items.cursor();
			
		while (i.ok()) 
		{
			// The items cursor is cast to EdgeCursor to read the current edge.
			g.hideEdge(((EdgeCursor) i).edge());
			i.next();
		}

		i = members.cursor();

		while (i.ok()) 
		{
			g.unhideNode(((app.graph.order.TreeItem) i.current()).node());
			i.next();
		}

	}
	
	/**
	 * Member nodes are hidden before the bucket's edges are shown.
	 */
	public void copyInto(app.graph.Graph2 g)
	{
		app.graph.PointIterator i = members.cursor();

		while (i.ok()) 
		{
			g.hideNode(((app.graph.order.TreeItem) i.current()).node());
			i.next();
		}
		
		EdgeCursor j = this.items.cursor();
		
		while(j.ok())
		{
			g.unhideEdge(j.edge());
			j.next();
		}
	}

	public app.layout.planar.decomposition.tree.TreeNode parent()
	{
		return (NodeBucket)this.parentGroup();
	}

	/**
	 * A leaf's bucket has nothing to do; any other is done once setDone has been called.
	 */
	public boolean isDone()
	{
		return done || isLeaf();
	}

	public void setDone(boolean done)
	{
		this.done = done;
	}

	public String toString() 
	{
		return items.toString();
	}	


}
