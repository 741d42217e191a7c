// Stand-in for the host platform's EditorFactoryEvent: the editor created or released.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import java.util.EventObject;

public class EditorFactoryEvent extends EventObject {
  private final Editor myEditor;

  public EditorFactoryEvent(Object factory, Editor editor) {
    super(factory);
    myEditor = editor;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
