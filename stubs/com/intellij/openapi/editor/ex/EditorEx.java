// Stand-in for the host platform's EditorEx: the editor as the platform's own code sees it.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
}
