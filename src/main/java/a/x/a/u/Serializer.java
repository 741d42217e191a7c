package a.x.a.u;

/**
 * Writes the items it knows, marking the event handled.
 */
public interface Serializer {
  void serialize(SerializationEvent event) throws SerializationException;
}
