package app.nodes;

/**
 * Global switches read by the editing code; they start off.
 */
public final class RuntimeFlags {
  public static boolean debug;

  private RuntimeFlags() {
  }
}
