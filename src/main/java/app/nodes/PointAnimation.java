/*
 * Moves a PositionedElement in a straight line from wherever its model sits when start() runs to a
 * fixed end point, notifying an optional listener after each step.
 */
package app.nodes;

import app.util.Point;
import app.util.Points;

final class PointAnimation extends Animation {
   private final Point endPoint;
   private Point startPoint;
   private final PositionedElement target;
   private final Listener listener;

   public PointAnimation(Point endPoint, PositionedElement target, AnimationTimer timer, long duration, Listener listener) {
      super(timer, duration);
      this.target = target;
      this.endPoint = endPoint;
      this.listener = listener;
   }

   public void start() {
      this.startPoint = Points.pointOf(this.target.getModel());
      super.start();
   }

   public void interpolate(double progress) {
      double remaining = 1.0D - progress;
      // Linear blend: from (0,0) to (100,40) at progress 0.25 the target lands at (25,10).
      this.target.setLocation(remaining * this.startPoint.getX() + this.endPoint.getX() * progress, remaining * this.startPoint.getY() + progress * this.endPoint.getY());
      if (this.listener != null) {
         this.listener.changed();
      }

   }

   public void release() {
      this.startPoint = null;
      super.release();
   }

   /**
    * Needs start() first; after release() the start point is null.
    */
   void applyStartPosition() {
      this.target.setLocation(this.startPoint.getX(), this.startPoint.getY());
   }
}
