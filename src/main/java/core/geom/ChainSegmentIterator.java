/*
 * Turns a point cursor into a chain of segments, each joining the held pending point to the
 * cursor's current point. The constructor consumes the first point as pending. nextSegment reads
 * the current point without moving the cursor, and advance then makes that point pending and moves
 * on, so calls alternate nextSegment, then advance.
 */
package core.geom;

/**
 * A SegmentIterator that builds segments from consecutive points of a specified {@link PointCursor}.
 *
 * @see PointCursor
 * @see SegmentIterator
 */
class ChainSegmentIterator implements SegmentIterator {



    /**
     * PointCursor.
     */
    // package private
    PointCursor source;
    /**
     * Pending Point.
     */
    Point pending = null;





    /**
     * Precondition: source is non-null. With no points, pending stays null, and nextSegment then
     * throws NullPointerException.
     */
    ChainSegmentIterator(PointCursor source) {
        this.source = source;
        if (this.source.hasNext()) {
            pending = this.source.nextPoint();
            this.source.advance();
        }
    }





    /**
     * @see SegmentIterator#hasNext()
     */
    public boolean hasNext() {
        return source.hasNext();
    }

    /**
     * @see SegmentIterator#advance()
     */
    public void advance() {
        // Read before advancing, so the end of the segment just returned becomes the start of the
        // next one.
        pending = source.nextPoint();
        source.advance();
    }

    /**
     * Not supported.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }





    /**
     * @see SegmentIterator#skip()
     */
    public void skip() {
        try {
            source.skip();

            // Reloads pending from the point after the skip; if no points remain, the old pending
            // is kept.
            if (source.hasNext()) {
                pending = source.nextPoint();
                source.advance();
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    /**
     * @see SegmentIterator#skipPair()
     */
    public void skipPair() {
        try {
            source.skipPair();
            source.remove();

            if (source.hasNext()) {
                pending = source.nextPoint();
                source.advance();
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }





    /**
     * @see SegmentIterator#next()
     */
    public Object next() {
        return nextSegment();
    }

    /**
     * @see SegmentIterator#nextSegment()
     */
    public Segment nextSegment() {
        // Only reads the point; the cursor stays put until advance.
        Point p = source.nextPoint();

        try {
            if (pending != null && p != null) {
                return new Segment(pending, p);
            } else {
                throw new NullPointerException();
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    /**
     * @see SegmentIterator#segmentCount()
     */
    public int segmentCount() {
        try {
            // Example: 5 points give 4 segments, while 0 or 1 point gives 0.
            if (source.pointCount() < 2) {
                return 0;
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }

        return source.pointCount() - 1;
    }
}
