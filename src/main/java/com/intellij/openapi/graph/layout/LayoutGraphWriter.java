package com.intellij.openapi.graph.layout;

/**
 * Writes a laid-out graph as text.
 */
public interface LayoutGraphWriter {
  void write(String fileName) throws java.io.IOException;

  void write(java.io.File file) throws java.io.IOException;

  void write(java.io.Writer writer) throws java.io.IOException;
}
