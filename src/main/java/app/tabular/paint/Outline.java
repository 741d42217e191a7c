package app.tabular.paint;

import java.awt.geom.GeneralPath;

/** 轮廓
     * for each outline a new GeneralPath is created.
     * The GeneralPath is reused for each paint call.*/
final class Outline {

    final double left;
    final double top;
    final double bottom;
    final double arrowWidth;
    final double arrowHeight;
    final boolean hasArrow;
    final GeneralPath path;

    /**
     * The shared path object is reused across paints, so each painter resets it before building.
     */
    Outline(
            double left,
            double top,
            double bottom,
            double asw,
            double ash
    ) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        arrowWidth = asw;
        arrowHeight = ash;
        // An arrow needs both dimensions positive; zero or a negative value in either turns it
        // off.
        hasArrow = (arrowWidth > 0) && (arrowHeight > 0);
        path = new GeneralPath();
    }
}
