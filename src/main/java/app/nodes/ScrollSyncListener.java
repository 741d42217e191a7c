/*
 * Moves the owner's view point to follow scroll bar movement. The horizontal bar sets x and the
 * vertical bar sets y, and the other coordinate is kept. The view is redrawn only while it has a
 * positive width.
 */
package app.nodes;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollSyncListener implements AdjustmentListener {
    private final ScrollableView owner;

    ScrollSyncListener(final ScrollableView owner) {
        this.owner = owner;
    }

    public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
        // Events that arrive while the owner reports it is adjusting change nothing.
        if (ScrollableView.isAdjusting(this.owner)) {
            return;
        }
        if (adjustmentEvent.getAdjustable() == ScrollableView.getHorizontalScrollBar(this.owner)) {
            ScrollableView.getView(this.owner).setViewPoint(adjustmentEvent.getValue(), ScrollableView.getView(this.owner).viewPoint.y);
            if (ScrollableView.getView(this.owner).getWidth() <= 0) {
                return;
            }
            ScrollableView.getView(this.owner).updateView();
            // With the debug flag set, a horizontal event falls through to the vertical check.
            // That check matches only if the same adjustable is also the vertical bar.
            if (!RuntimeFlags.debug) {
                return;
            }
        }
        if (adjustmentEvent.getAdjustable() == ScrollableView.getVerticalScrollBar(this.owner)) {
            ScrollableView.getView(this.owner).setViewPoint(ScrollableView.getView(this.owner).viewPoint.x, adjustmentEvent.getValue());
            if (ScrollableView.getView(this.owner).getWidth() > 0) {
                ScrollableView.getView(this.owner).updateView();
            }
        }
    }
}
