// Stand-in for the host platform's StandardResourceProvider.
package com.intellij.javaee;

public interface StandardResourceProvider {
  void registerResources(ResourceRegistrar registrar);
}
