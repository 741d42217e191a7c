package app.calbetia;

/**
 * Global on/off switches read by the analysis loops; they start off.
 */
final class Flags {
  static boolean enabled;
  static boolean ENABLED;

  private Flags() {
  }
}
