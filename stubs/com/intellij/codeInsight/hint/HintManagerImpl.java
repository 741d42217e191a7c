// Stand-in for the host platform's HintManagerImpl: only the mark of actions whose running leaves hints shown.
package com.intellij.codeInsight.hint;

public final class HintManagerImpl {
  private HintManagerImpl() {
  }

  /** An action whose running does not hide the hints on show. */
  public interface ActionToIgnore {
  }

  private static final HintManagerImpl INSTANCE = new HintManagerImpl();

  public static HintManagerImpl getInstanceImpl() {
    return INSTANCE;
  }

  /** Where a hint shown [constraint] (ABOVE, UNDER) the caret of [editor] goes, in the content component's coordinates. */
  public java.awt.Point getHintPosition(com.intellij.ui.LightweightHint hint, com.intellij.openapi.editor.Editor editor, short constraint) {
    java.awt.Point caret = editor.offsetToXY(editor.getCaretModel().getOffset());
    return constraint == HintManager.ABOVE ? new java.awt.Point(caret.x, caret.y - hint.getComponent().getPreferredSize().height) : caret;
  }

  /** Shows [hint] in [editor] as the hint manager's hint of its text (an error label as an error hint). */
  public void showEditorHint(com.intellij.ui.LightweightHint hint, com.intellij.openapi.editor.Editor editor, java.awt.Point p, int flags, int timeout, boolean reviveOnEditorChange) {
    String text = hint.getComponent() instanceof javax.swing.JLabel ? ((javax.swing.JLabel)hint.getComponent()).getText() : String.valueOf(hint.getComponent());
    if (HintUtil.ERROR_LABEL.equals(hint.getComponent().getName())) HintManager.getInstance().showErrorHint(editor, text);
    else HintManager.getInstance().showInformationHint(editor, text);
  }
}
