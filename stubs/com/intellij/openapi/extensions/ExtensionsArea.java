// Stand-in for the host platform's ExtensionsArea: the extension points of a container, by name.
package com.intellij.openapi.extensions;

public interface ExtensionsArea {
  <T> ExtensionPoint<T> getExtensionPoint(String extensionPointName);
}
