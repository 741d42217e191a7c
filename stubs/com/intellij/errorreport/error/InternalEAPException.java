// Stand-in for the host platform's InternalEAPException: an error report could not be sent.
package com.intellij.errorreport.error;

public class InternalEAPException extends Exception {
  public InternalEAPException(String message) {
    super(message);
  }
}
