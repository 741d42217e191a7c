// Stand-in for the host platform's TextComponentAccessor: reads and writes the text a component shows.
package com.intellij.openapi.ui;

public interface TextComponentAccessor<T> {
  String getText(T component);

  void setText(T component, String text);
}
