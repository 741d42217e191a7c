// Stand-in for the host platform's EditorColorsListener: told when the global colour scheme changes (topic EditorColorsManager.TOPIC).
package com.intellij.openapi.editor.colors;

public interface EditorColorsListener {
  void globalSchemeChange(EditorColorsScheme scheme);
}
