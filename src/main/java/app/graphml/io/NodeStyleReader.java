package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import a.x.util.ConversionUtil;
import org.w3c.dom.Element;

/**
 * Reads a Shape element as the shape type it names.
 */
public class NodeStyleReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Shape".equals(e.getLocalName())) {
			event.setResult(Byte.valueOf(ConversionUtil.parseShapeType(e.getAttribute("type"))));
		}
	}
}
