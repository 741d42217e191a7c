/*
 * Wraps a GraphView in a BorderLayout panel with scroll bars to the south and east, with one
 * ScrollSyncListener added to both bars. Static accessors expose the view, both bars and the
 * adjusting flag to package code.
 */
package app.nodes;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * A graph view with scroll bars that move its view point.
 */
public class ScrollableView extends JPanel {
  private final GraphView view;
  private final JScrollBar horizontal = new JScrollBar(JScrollBar.HORIZONTAL);
  private final JScrollBar vertical = new JScrollBar(JScrollBar.VERTICAL);
  /**
   * True only while setRanges runs.
   */
  private boolean adjusting;

  public ScrollableView(GraphView view) {
    super(new BorderLayout());
    this.view = view;
    add(view, BorderLayout.CENTER);
    add(horizontal, BorderLayout.SOUTH);
    add(vertical, BorderLayout.EAST);
    // One listener instance serves both bars.
    ScrollSyncListener l = new ScrollSyncListener(this);
    horizontal.addAdjustmentListener(l);
    vertical.addAdjustmentListener(l);
  }

  /**
   * Sets the scroll bar ranges without the view following them.
   */
  public void setRanges(int width, int height) {
    adjusting = true;
    try {
      horizontal.setMaximum(width);
      vertical.setMaximum(height);
    } finally {
      // Reset in finally, so a failing setter does not leave the flag stuck on.
      adjusting = false;
    }
  }

  static boolean isAdjusting(ScrollableView v) {
    return v.adjusting;
  }

  static JScrollBar getHorizontalScrollBar(ScrollableView v) {
    return v.horizontal;
  }

  static JScrollBar getVerticalScrollBar(ScrollableView v) {
    return v.vertical;
  }

  static GraphView getView(ScrollableView v) {
    return v.view;
  }
}
