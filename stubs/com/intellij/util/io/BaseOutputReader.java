// Stand-in for the host platform's BaseOutputReader: only its options; this host's readers honour sendIncompleteLines.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  public static class Options {
    public static final Options NON_BLOCKING = new Options();
    public static final Options BLOCKING = new Options() {
      @Override
      public BaseDataReader.SleepingPolicy policy() {
        return BaseDataReader.SleepingPolicy.BLOCKING;
      }
    };

    public BaseDataReader.SleepingPolicy policy() {
      return BaseDataReader.SleepingPolicy.NON_BLOCKING;
    }

    public boolean sendIncompleteLines() {
      return true;
    }

    public static Options forMostlySilentProcess() {
      return NON_BLOCKING;
    }
  }
}
