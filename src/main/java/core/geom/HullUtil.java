package core.geom;

import app.graph.CoreYList;
import app.graph.HullNode;
import app.graph.PointIterator;

/**
 * HullUtil.
 */
class HullUtil
{

    /**
     * Returns a {@link CoreYList} holding the convex hull of the specified {@link CoreYList} of {@link Point}s.
     * incremental convex hull algorithm
     *
     * @param points CoreYList of Points. It is copied and left unchanged.
     * @return CoreYList of the hull points.
     */
    public static CoreYList convexHull(CoreYList points)
    {
        // Working on a copy leaves the caller's list unchanged, since P is sorted and then
        // consumed by poll.
        CoreYList P = new CoreYList(points.iterator());
        CoreYList K = new CoreYList();

        /** sort the copied points */
        P.sort();

        if(P.isEmpty()) {
            return K;
        }
        Point prev = (Point)P.poll();
        K.addLast( prev );
        
        /** remove points with identical coords */
        Point cur = null;
        // Leading duplicates of the first point are dropped so that the second vertex differs from
        // the first.
        while(!P.isEmpty()&&prev.equals(P.peek())) {
            P.poll();
        }
        
        if(P.isEmpty()) {
            return K;
        }
        
        prev = (Point)P.poll();
        /** create first two vertices for convex hull */
        HullNode Upper = K.addLast(prev);
        for(PointIterator itr = P.iterator();itr.hasNext();itr.advance()) {
            cur = (Point)itr.current();
            
            // optimization: if the same points as before, don't do anything
            if(!cur.equals(prev))
            {
                // optimization: if cur and the two points form a line, replace the last point with cur
                boolean inline = false;
                // While the hull has only two vertices and cur is in line with them, cur replaces
                // the point of Upper through addPoint instead of becoming a vertex.
                if(K.size()==2)
                {
                    Point top = (Point)K.peek();
                    Point first = (Point)K.last();
                    
                    inline = Orientation.isCollinear(top,first,cur);
                    if(inline)
                    {
                        Upper.addPoint(cur);
                        prev = cur;
                        continue;
                    }
                }
                
                // curNode steps back from Upper until isPrevRemovable holds; curNode2 then steps
                // forward until isNextRemovable holds.
                HullNode curNode = Upper;
                boolean prevVertexRemoved = true;
                while(prevVertexRemoved)
                {
                    if( !Orientation.isPrevRemovable(
                        (Point)K.prev(curNode).getPoint(),
                        (Point)curNode.getPoint(), cur) )
                    {
                        curNode = K.prev(curNode);
                    }
                    else
                    {
                        prevVertexRemoved = false;
                    }
                }
                HullNode curNode2 = Upper;
                boolean nextVertexRemoved = true;
                while(nextVertexRemoved)
                {
                    if( !Orientation.isNextRemovable(
                        (Point)K.next(curNode2).getPoint(),
                        (Point)curNode2.getPoint(), cur) )
                    {
                        curNode2 = K.next(curNode2);
                    }
                    else
                    {
                        nextVertexRemoved = false;
                    }
                }
                // Every vertex strictly between curNode and curNode2 is deleted, and cur is
                // inserted after curNode to become the new Upper.
                while(curNode2!=K.next(curNode))
                {
                    K.remove(K.next(curNode));
                }
                
                Upper = K.insertAfter(cur, curNode);
                
                /** update prev */
                prev = cur;
            }
        }
        
        return K;
    }


}
