// Stand-in for the host platform's EditorCustomElementRenderer: what draws an inlay in an editor.
package com.intellij.openapi.editor;

public interface EditorCustomElementRenderer {
}
