// Stand-in for the host platform's EditorEx: the editor as the platform's own code sees it.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {

  /** The data context of the editor's component: the editor, its file and project. */
  default com.intellij.openapi.actionSystem.DataContext getDataContext() {
    return com.intellij.ide.DataManager.getInstance().getDataContext(getContentComponent());
  }
}
