package app.io;

import java.io.IOException;

/**
 * Thrown when serialised data carries a version or layout this code does not read.
 */
public class InvalidDataException extends IOException {
  public InvalidDataException() {
    super("invalid data");
  }

  public InvalidDataException(String message) {
    super(message);
  }
}
