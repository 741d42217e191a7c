// Stand-in for the host platform's VirtualFileVisitor.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final class Result {
    private Result() {
    }
  }

  public static final Result CONTINUE = new Result();
  public static final Result SKIP_CHILDREN = new Result();

  public boolean visitFile(VirtualFile file) {
    return true;
  }

  public void afterChildrenVisited(VirtualFile file) {
  }

  public static class Option {
  }

  protected VirtualFileVisitor(Option... options) {
  }

  public Result visitFileEx(VirtualFile file) {
    return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
  }
}
