/*
 * Writes rotated slider edge label models and their parameters as GraphML elements under a fixed
 * namespace whenever a serialization event carries one, then marks the event handled. Each object
 * becomes one element with its settings as attributes.
 */
package app.graphml.io;

import a.layout.RotatedSliderEdgeLabelModel;
import a.layout.RotatedSliderParameter;
import a.x.a.u.SerializationEvent;
import a.x.a.u.SerializationException;
import a.x.a.u.Serializer;
import a.x.a.u.WriteContext;
import a.x.a.u.XmlWriter;

public class RotatedSliderSerializer implements Serializer {

	/**
	 * The two type checks are independent: an item matching neither leaves the event unhandled,
	 * and an item matching both would get both elements.
	 */
	public void serialize(SerializationEvent context) throws SerializationException {
		Object o = context.getItem();
		try {
			if (o instanceof RotatedSliderEdgeLabelModel) {
				writeRotatedSliderModel((RotatedSliderEdgeLabelModel) o, context.getWriter(), context.getContext());
				context.setHandled(true);
			}
			if (o instanceof RotatedSliderParameter) {
				writeRotatedSliderParameters((RotatedSliderParameter) o, context.getWriter(), context.getContext());
				context.setHandled(true);
			}
		}
		catch (SerializationException x) {
			throw x;
		}
	}

	/**
	 * Writes one empty element whose three attributes hold the ratio, the segment and the
	 * inverting-sign flag.
	 */
	protected void writeRotatedSliderParameters(RotatedSliderParameter rs, XmlWriter writer, WriteContext context) {
		writer.writeStartElement("RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
		writer.writeAttribute("ratio", rs.getRatio());
		writer.writeAttribute("segment", rs.getSegment());
		writer.writeAttribute("invertingSign", rs.isInvertingSign());
		writer.writeEndElement();
	}

	protected void writeRotatedSliderModel(RotatedSliderEdgeLabelModel rs, XmlWriter writer, WriteContext context) {
		writer.writeStartElement("RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
		writer.writeAttribute("angle", rs.getAngle());
		writer.writeAttribute("autoRotationEnabled", rs.isAutoRotationEnabled());
		// The autoFlippingEnabled attribute appears only when the flag is true and is omitted
		// otherwise, while autoRotationEnabled is always written.
		if (rs.isAutoFlippingEnabled()) {
			writer.writeAttribute("autoFlippingEnabled", true);
		}
		writer.writeAttribute("distance", rs.getDistance());
		writer.writeAttribute("distanceRelativeToEdge", rs.isDistanceRelativeToEdge());
		writer.writeTextAttribute("mode", sliderModeName(rs.getMode()));
		writer.writeEndElement();
	}

	// unknown modes are written as their numeric value
	private static String sliderModeName(byte mode) {
		// For example, mode 1 yields side_slider and mode 7 yields the text 7.
		switch (mode) {
			case 0: {
				return "center_slider";
			}
			case 1: {
				return "side_slider";
			}
			case 2: {
				return "single_side_slider";
			}
		}
		return Byte.toString(mode);
	}
}
