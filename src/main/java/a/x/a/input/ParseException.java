package a.x.a.input;

/**
 * Reading an element failed.
 */
public class ParseException extends RuntimeException {
  public ParseException(String message) {
    super(message);
  }
}
