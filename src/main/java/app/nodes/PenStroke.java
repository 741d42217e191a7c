package app.nodes;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A line stroke of a given width and optional dash pattern that can be written to and read from
 * a stream.
 */
public class PenStroke extends BasicStroke {
  public static final PenStroke DEFAULT = new PenStroke(1.0f, null);

  public PenStroke(float width, float[] dash) {
    super(width, CAP_SQUARE, JOIN_MITER, 10.0f, dash, 0.0f);
  }

  public static PenStroke create(int width, float[] dash) {
    return new PenStroke(width, dash);
  }

  /**
   * Writes a presence byte, then the width and the dash pattern; null writes only the byte.
   */
  public static void write(ObjectOutput out, PenStroke stroke) throws IOException {
    if (stroke == null) {
      out.writeByte(0);
      return;
    }
    out.writeByte(1);
    out.writeFloat(stroke.getLineWidth());
    float[] dash = stroke.getDashArray();
    out.writeInt(dash == null ? -1 : dash.length);
    if (dash != null) {
      for (int i = 0; i < dash.length; i++) {
        out.writeFloat(dash[i]);
      }
    }
  }

  public static PenStroke read(ObjectInput in) throws IOException {
    if (in.readByte() == 0) {
      return null;
    }
    float width = in.readFloat();
    int n = in.readInt();
    float[] dash = null;
    if (n >= 0) {
      dash = new float[n];
      for (int i = 0; i < n; i++) {
        dash[i] = in.readFloat();
      }
    }
    return new PenStroke(width, dash);
  }

  public float[] getDash() {
    return getDashArray();
  }
}
