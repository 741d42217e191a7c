package a.x.a.input;

/**
 * Makes a value of the elements it knows, setting it as the event's result.
 */
public interface Deserializer {
  void deserialize(DeserializationEvent event) throws ParseException;
}
