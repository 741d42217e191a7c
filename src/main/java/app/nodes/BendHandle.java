/*
 * Handle that draws a bend marker markerOffset away from its style point, centred on the visible
 * part of its bound range, and widens its bounds by that offset.
 */
package app.nodes;

import core.geom.ArrowStyle;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class BendHandle extends Handle {
   /**
    * Gap between the style point and the marker line, also used as the per-side growth of the
    * bounds.
    */
   private final double markerOffset;

   BendHandle(byte kind, byte flags, ArrowStyle style, double first, double second, Object owner, double third, double markerOffset) {
      super(kind, flags, style, first, second, owner, third);
      this.markerOffset = markerOffset;
   }

   /**
    * Truncates the offset to int: 7.8 grows each side by 7, so width and height rise by 14.
    */
   protected Rectangle expandedBounds(Rectangle2D area) {
      Rectangle bounds = super.expandedBounds(area);
      bounds.grow((int)this.markerOffset, (int)this.markerOffset);
      return bounds;
   }

   /**
    * Side 1 draws toward smaller y, 2 toward larger y, 4 toward smaller x and 8 toward larger x;
    * any other value draws nothing. A case returns after drawing unless GraphObject.unchecked is
    * set, which lets it run on into the later cases.
    */
   protected void drawBendMarker(Graphics2D graphics, Rectangle2D clip) {
      boolean unchecked = GraphObject.unchecked;
      ArrowStyle style = this.getStyle();
      switch (this.getSide()) {
         case 1: {
            // Clipped midpoint: bounds 10 to 50 with clip x 20 and width 100 give 20 to 50, so the
            // arrow stands at x 35 and a line joins style.x to it at the offset height.
            double low = Math.max(this.getLowerBound(), clip.getX());
            double high = Math.min(this.getUpperBound(), clip.getX() + clip.getWidth());
            ArrowPainter.paintArrow(graphics, (low + high) * 0.5D, style.y, (low + high) * 0.5D, style.y - this.markerOffset);
            graphics.draw(new Line2D.Double(style.x, style.y - this.markerOffset, (low + high) * 0.5D, style.y - this.markerOffset));
            if (!unchecked) {
               return;
            }
         }
         case 2: {
            double low = Math.max(this.getLowerBound(), clip.getX());
            double high = Math.min(this.getUpperBound(), clip.getX() + clip.getWidth());
            ArrowPainter.paintArrow(graphics, (low + high) * 0.5D, style.y, (low + high) * 0.5D, style.y + this.markerOffset);
            graphics.draw(new Line2D.Double(style.x, style.y + this.markerOffset, (low + high) * 0.5D, style.y + this.markerOffset));
            if (!unchecked) {
               return;
            }
         }
         case 4: {
            double low = Math.max(this.getLowerBound(), clip.getY());
            double high = Math.min(this.getUpperBound(), clip.getY() + clip.getHeight());
            ArrowPainter.paintArrow(graphics, style.x, (low + high) * 0.5D, style.x - this.markerOffset, (low + high) * 0.5D);
            graphics.draw(new Line2D.Double(style.x - this.markerOffset, style.y, style.x - this.markerOffset, (low + high) * 0.5D));
            if (!unchecked) {
               return;
            }
         }
         case 8: {
            double low = Math.max(this.getLowerBound(), clip.getY());
            double high = Math.min(this.getUpperBound(), clip.getY() + clip.getHeight());
            ArrowPainter.paintArrow(graphics, style.x, (low + high) * 0.5D, style.x + this.markerOffset, (low + high) * 0.5D);
            graphics.draw(new Line2D.Double(style.x + this.markerOffset, style.y, style.x + this.markerOffset, (low + high) * 0.5D));
         }
      }

   }
}
