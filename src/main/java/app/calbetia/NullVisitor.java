package app.calbetia;

/**
 * A {@link Monitor} that ignores all notifications.
 */
class NullVisitor extends Monitor {

  /**
   * Always returns <code>false</code>.
   */
  public boolean isSkipped() {
    // Never reports a skip, so work driven by this monitor always proceeds.
    return false;
  }

  /**
   * Does nothing.
   */
  public void onBegin() {
  }

  /**
   * Does nothing.
   */
  public void onEnd() {
  }

  /**
   * Does nothing.
   */
  public void onProgress(final long done) {
  }

  /**
   * Does nothing.
   */
  public void onStep() {
  }

  /**
   * Does nothing.
   */
  public void onTick(final long subtotal) {
  }
}
