// Stand-in for the host platform's FileTooBigException.
package com.intellij.openapi.util.io;

import java.io.IOException;

public class FileTooBigException extends IOException {
  public FileTooBigException(String message) {
    super(message);
  }
}
