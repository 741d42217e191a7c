// Stand-in for the host platform's SmartBackspaceMode: what Backspace does in leading white space.
package com.intellij.codeInsight.editorActions;

public enum SmartBackspaceMode { OFF, INDENT, AUTOINDENT }
