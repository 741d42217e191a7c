/*
 * Adds itself to the canvas's view list so the canvas's updateViews reaches it and it repaints,
 * then paints by handing the canvas to a node drawer.
 */
package app.nodes;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * A Swing component showing a canvas; the view point is the canvas point at its top left corner.
 */
public class GraphView extends JComponent {
  private Canvas canvas;
  Point viewPoint = new Point();

  public GraphView(Canvas canvas) {
    setCanvas(canvas);
  }

  public Canvas getCanvas() {
    return canvas;
  }

  /**
   * Leaves the old canvas's view list before joining the new one, so the old canvas no longer
   * repaints this view.
   */
  public void setCanvas(Canvas canvas) {
    if (this.canvas != null) {
      this.canvas.removeView(this);
    }
    this.canvas = canvas;
    canvas.addView(this);
    updateView();
  }

  public JComponent getComponent() {
    return this;
  }

  public Point getViewPoint() {
    return new Point(viewPoint);
  }

  public void setViewPoint(int x, int y) {
    viewPoint = new Point(x, y);
  }

  public void updateView() {
    repaint();
  }

  protected void paintComponent(Graphics g) {
    // Draws on a copy shifted by the view point, so the Swing Graphics stays unchanged; with view
    // point (100, 50), canvas point (100, 50) lands at the top left.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(-viewPoint.x, -viewPoint.y);
    new NodeDrawer().draw(g2, canvas);
    g2.dispose();
  }
}
