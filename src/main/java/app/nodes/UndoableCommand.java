package app.nodes;

/**
 * An edit that can be taken back and done again.
 */
public abstract class UndoableCommand {
  public abstract void undo();

  public abstract void redo();
}
