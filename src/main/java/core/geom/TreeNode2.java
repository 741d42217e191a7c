package core.geom;

/**
 * A tree node, representing a sample value and the Edges associated with it.
 *
 */
class TreeNode2
{
    /**
     * sample value of this TreeNode.
     */
    protected double sampleValue = 0d;
    /**
     * List of Edge2s that intersect this.sampleValue and are inserted from left.
     */
    protected EdgeList2 leftEdges = null;
    /**
     * List of Edge2s that intersect this.sampleValue and are inserted from right.
     */
    protected EdgeList2 rightEdges = null;

    /**
     * TreeNode for values less than sampleValue.
     */
    protected TreeNode2 left = null;
    /**
     * TreeNode for values more than sampleValue.
     */
    protected TreeNode2 right = null;


    /**
     * Creates a new TreeNode.
     */
    public TreeNode2()
    {
    }

    /**
     * Creates a new TreeNode.
     *
     * @param sampleValue value used for sorting
     * @param isLeaf if true, no edge lists are created.
     */
    public TreeNode2(double sampleValue, boolean isLeaf)
    {
        this();
        this.sampleValue = sampleValue;
        // Leaf nodes keep null edge lists, so containsInBoth and removeEdge may only be called on
        // non-leaf nodes.
        if(!isLeaf) {
            this.leftEdges = new EdgeList2( new SortOrder(true) );
            this.rightEdges = new EdgeList2( new SortOrder(false) );
        }
    }

    /**
     * Returns sample value for this TreeNode.
     * @return Sample value.
     */
    public double getSampleValue()
    {
        return this.sampleValue;
    }

    /**
     * Sets sample value for this TreeNode.
     *
     * @param value New sample value.
     */
    public void setSampleValue( double value )
    {
        this.sampleValue = value;
    }


    /** getter for this.left
     *
     * @return the left TreeNode2
     */
    public TreeNode2 getLeft()
    {
        return left;
    }

    /** setter for this.left
     *@param left the left TreeNode2
     */
    public void setLeft( TreeNode2 left )
    {
        this.left = left;
    }

    /** getter for this.right.
     *@return the right TreeNode2
     */
    public TreeNode2 getRight()
    {
        return right;
    }

    /** setter for this.right
     *@param right the TreeNode2
     */
    public void setRight( TreeNode2 right )
    {
        this.right = right;
    }


    /** getter for leftEdges
     *
     * @return the left edge list with all edges that are found to left
     */
    public EdgeList2 getLeftEdges()
    {
        return this.leftEdges;
    }

    /** setter for leftEdges
     *
     * @param leftEdges the left edge list with all edges that are found to left
     */
    public void setLeftEdges(EdgeList2 leftEdges)
    {
        this.leftEdges = leftEdges;
    }

    /** getter for rightEdges
     *
     * @return the right edge list with all edges that are found to right
     */
    public EdgeList2 getRightEdges()
    {
        return this.rightEdges;
    }

    /** setter for rightEdges
     *
     * @param rightEdges the right edge list with all edges that are found to right
     */
    public void setRightEdges(EdgeList2 rightEdges)
    {
        this.rightEdges = rightEdges;
    }



    /** checks whether the edge is contained in both lists
     *
     * @return true if the edge is contained in both edge lists -- leftEdges and rightEdges
     */
    public boolean containsInBoth( Edge2 edge )
    {
        // Both lookups always run, and the result is true only when the edge is in both lists.
        boolean inL = this.leftEdges.contains( edge );
        boolean inR = this.rightEdges.contains( edge );

        return  inL && inR;
    }

    /** removes the edge from both lists
     *
     * @return true if the edge was removed from both lists
     */
    public boolean removeEdge( Edge2 edge )
    {

        // Each list is handled on its own: only the first occurrence is removed, and an edge found
        // in just one list is still removed from it even though the result is false.
        int index = this.leftEdges.indexOf( edge );
        boolean inL = index >=0;
        if( inL ) this.leftEdges.remove( index );

        index = this.rightEdges.indexOf( edge );
        boolean inR = index >= 0;
        if( inR ) this.rightEdges.remove( index );


            /**  not removed if one of them wasn't removed */
        return inL && inR;
    }


    /**
     * @see Object#toString()
     */
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("SV:  ").append(this.getSampleValue()).append("\n");
        stringBuffer.append("IL:  ");

        EdgeList2 ile = this.getLeftEdges();

        if( ile != null ) {
            for( int i = 0, count = ile.size(); i < count; ++i ) {
                Edge2 edge = (Edge2)ile.get(i);
                stringBuffer.append( "[" ).append( edge.start ).append( "," ).append( edge.end).append( "], " );
            }
            // Trims the trailing ", ". For an empty list it trims the two spaces after "IL:"
            // instead, leaving "IL:" alone on its line.
            stringBuffer.setLength(stringBuffer.length()-2);
            stringBuffer.append("\n");
        } else {
            stringBuffer.append("empty").append("\n");
        }

        stringBuffer.append("IR:  ");

        EdgeList2 ire = this.getRightEdges();

        if( ire != null ) {
            for( int i = 0, count = ire.size(); i < count; ++i ) {
                Edge2 edge = (Edge2)ire.get(i);
                stringBuffer.append( "[" ).append( edge.start ).append( "," ).append( edge.end).append( "], " );
            }
            // Same trim as the left list, but no newline follows because this is the last line.
            stringBuffer.setLength(stringBuffer.length()-2);
        } else {
            // "empty" marks a null list, as on a leaf node, which prints differently from a list
            // with no entries.
            stringBuffer.append("empty");
        }

        return stringBuffer.toString();
    }







}
