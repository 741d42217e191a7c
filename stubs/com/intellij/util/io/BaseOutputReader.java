// Stand-in for the host platform's BaseOutputReader: only its options, which this host's readers accept and ignore.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  public static class Options {
    public static final Options NON_BLOCKING = new Options();
    public static final Options BLOCKING = new Options();

    public static Options forMostlySilentProcess() {
      return NON_BLOCKING;
    }
  }
}
