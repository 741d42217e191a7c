/*
 * Turns an Extension element into an ordered map from each Entry child's key to its value text.
 * Other elements leave the event unhandled, so InputContext passes them on to the next
 * deserializer.
 */
package a.b.extension;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an Extension element as the map of its entries (text values).
 */
public class ExtensionDeserializer implements Deserializer {
  public void deserialize(DeserializationEvent event) {
    if ("Extension".equals(event.getElement().getLocalName())) {
      Map map = new LinkedHashMap();
      for (Node c = event.getElement().getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c instanceof Element && "Entry".equals(c.getLocalName())) {
          // With a repeated key the later value wins, but the LinkedHashMap keeps the key at its
          // first position.
          map.put(((Element) c).getAttribute("key"), ((Element) c).getAttribute("value"));
        }
      }
      event.setResult(map);
    }
  }
}
