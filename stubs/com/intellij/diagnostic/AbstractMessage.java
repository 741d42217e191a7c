// Stand-in for the host platform's AbstractMessage: an error message the IDE keeps, carrying its throwable.
package com.intellij.diagnostic;

public abstract class AbstractMessage {
  public abstract Throwable getThrowable();
}
