package a.x.a.u;

/**
 * Writing an item failed.
 */
public class SerializationException extends RuntimeException {
  public SerializationException(String message) {
    super(message);
  }
}
