/*
 * Subclasses say when they apply and what they do; once finish is called the flag stays set.
 */
package app.nodes;

/**
 * Handles input events until it finishes.
 */
public abstract class InputHandler {
  private boolean finished;

  public abstract boolean isEnabled(ActionContext context);

  public abstract void actionPerformed(ActionContext context);

  public void finish() {
    finished = true;
  }

  public boolean isFinished() {
    return finished;
  }
}
