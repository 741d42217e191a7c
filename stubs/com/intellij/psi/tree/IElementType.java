// Stand-in for the host platform's IElementType.
package com.intellij.psi.tree;

public class IElementType {
  private final String myDebugName;

  /**
   * Drops the language; the platform's type keeps it.
   */
  public IElementType(String debugName, Object language) {
    myDebugName = debugName;
  }

  public String getDebugName() {
    return myDebugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
