package com.intellij.logging;

/**
 *   Holds the log factory in use and a static state value.
 */
public final class Log {
  public static LogFactory FACTORY = new SimpleFactory();

  private static int state;

  public static void setState(int value) { state = value; }

  public static int getState() { return state; }

  // 41 while the state is 0, otherwise 0
  public static int stateCode() {
    int current = getState();
    return current == 0 ? 41 : 0;
  }

  static {
    setState(70);
  }

}
