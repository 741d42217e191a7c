// Stand-in for the host platform's ExtensionPoint: its extensions, and more can be added to it at run time.
package com.intellij.openapi.extensions;

public interface ExtensionPoint<T> {
  void registerExtension(T extension);

  java.util.List<T> getExtensionList();

  T[] getExtensions();
}
