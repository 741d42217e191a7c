// Stand-in for the host platform's HintManagerImpl: only the mark of actions whose running leaves hints shown.
package com.intellij.codeInsight.hint;

public final class HintManagerImpl {
  private HintManagerImpl() {
  }

  /** An action whose running does not hide the hints on show. */
  public interface ActionToIgnore {
  }
}
