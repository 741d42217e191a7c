/*
 * Defines one shared rendering-hint key. Its only legal values are CanvasHintValue instances or
 * null, and create builds such a value from a canvas and options.
 */
package app.nodes;

import java.awt.RenderingHints;

final class CustomRenderingKey extends RenderingHints.Key {
   public static final RenderingHints.Key INSTANCE = new CustomRenderingKey();

   protected CustomRenderingKey() {
      super(1764);
   }

   public boolean isCompatibleValue(Object value) {
      return value instanceof CanvasHintValue || value == null;
   }

   public static Object create(Canvas canvas, HintOptions options) {
      return new CanvasHintValue(canvas, options);
   }
}
