/*
 * Writes and parses colour attribute text; parseColor reads what writeColorAttribute writes, with
 * or without alpha.
 */
package app.graphml.io;

import a.x.a.u.XmlWriter;
import java.awt.Color;

/**
 * Colours as XML attribute text: #RRGGBB, with AA after it when not opaque.
 */
final class ColorUtil {
	private ColorUtil() {
	}

	static void writeColorAttribute(XmlWriter writer, String name, Color color) {
		String text = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
		if (color.getAlpha() != 255) {
			text += String.format("%02X", color.getAlpha());
		}
		writer.writeTextAttribute(name, text);
	}

	static Color parseColor(String text) {
		long v = Long.parseLong(text.substring(1), 16);
		// Over seven characters means #RRGGBBAA with alpha in the low byte, so #FF000080 is red at
		// alpha 128; shorter text gives an opaque colour.
		return text.length() > 7
				? new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255)
				: new Color((int) v);
	}
}
