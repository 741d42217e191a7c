// Stand-in for the host platform's EditorSettings: the kinds of line numbers an editor shows.
package com.intellij.openapi.editor;

public interface EditorSettings {
  enum LineNumerationType { ABSOLUTE, RELATIVE, HYBRID }
}
