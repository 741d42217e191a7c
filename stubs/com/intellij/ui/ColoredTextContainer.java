// Stand-in for the host platform's ColoredTextContainer: what text fragments with their attributes are appended to.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);
}
