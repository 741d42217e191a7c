// Stand-in for the host platform's InjectedLanguageEditorUtil: the editor of the file a fragment is injected in.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.openapi.editor.Editor;

public final class InjectedLanguageEditorUtil {
  private InjectedLanguageEditorUtil() {
  }

  /** This host makes no editors of injected fragments: every editor is its own top-level editor. */
  public static Editor getTopLevelEditor(Editor editor) {
    return editor;
  }
}
