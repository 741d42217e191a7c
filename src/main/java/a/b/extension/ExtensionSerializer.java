/*
 * Writes a Map item as an Extension element with one Entry child per map entry, holding the key
 * and value as text. Items that are not maps leave the event unhandled, so the next serializer is
 * tried.
 */
package a.b.extension;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.graphml.io.NodeSerializerBase;
import java.util.Iterator;
import java.util.Map;

/**
 * Extra properties (a map) as an Extension element with an Entry per key and the value's text.
 */
public class ExtensionSerializer implements Serializer {
  public void serialize(SerializationEvent event) {
    if (event.getItem() instanceof Map) {
      event.getWriter().writeStartElement("Extension", NodeSerializerBase.NAMESPACE);
      for (Iterator it = ((Map) event.getItem()).entrySet().iterator(); it.hasNext(); ) {
        Map.Entry e = (Map.Entry) it.next();
        // String.valueOf writes a null key or value as the text null, so reading it back yields
        // strings, not the original types.
        event.getWriter().writeStartElement("Entry", NodeSerializerBase.NAMESPACE).writeTextAttribute("key", String.valueOf(e.getKey()))
            .writeTextAttribute("value", String.valueOf(e.getValue())).writeEndElement();
      }
      event.getWriter().writeEndElement();
      event.setHandled(true);
    }
  }
}
