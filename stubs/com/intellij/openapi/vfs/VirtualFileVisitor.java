// Stand-in for the host platform's VirtualFileVisitor.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final class Result {
    public final boolean skipChildren;
    public final VirtualFile skipToParent;

    private Result(boolean skipChildren, VirtualFile skipToParent) {
      this.skipChildren = skipChildren;
      this.skipToParent = skipToParent;
    }
  }

  public static final Result CONTINUE = new Result(false, null);
  public static final Result SKIP_CHILDREN = new Result(true, null);

  public boolean visitFile(VirtualFile file) {
    return true;
  }

  public void afterChildrenVisited(VirtualFile file) {
  }

  public static class Option {
  }

  /** Symbolic links to folders are not followed. */
  public static final Option NO_FOLLOW_SYMLINKS = new Option();

  /**
   * The options are dropped, so NO_FOLLOW_SYMLINKS has no effect in this stub, unlike in the
   * platform.
   */
  protected VirtualFileVisitor(Option... options) {
  }

  public Result visitFileEx(VirtualFile file) {
    return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
  }
}
