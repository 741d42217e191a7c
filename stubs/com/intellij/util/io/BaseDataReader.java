// Stand-in for the host platform's BaseDataReader: only its reading policies.
package com.intellij.util.io;

public abstract class BaseDataReader {
  public enum SleepingPolicy { NON_BLOCKING, BLOCKING }
}
