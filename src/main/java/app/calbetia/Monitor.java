package app.calbetia;

/**
 * Receives progress notifications of a long-running analysis. The static cancelled switch, read
 * by the analysis loops, starts off.
 */
abstract class Monitor {
  static boolean cancelled;

  public abstract boolean isSkipped();

  public abstract void onBegin();

  public abstract void onEnd();

  public abstract void onProgress(long done);

  public abstract void onStep();

  public abstract void onTick(long subtotal);
}
