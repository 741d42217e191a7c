// Stand-in for the host platform's Extensions: the registered extensions of a point, by its name.
package com.intellij.openapi.extensions;

public final class Extensions {
  private Extensions() {
  }

  public static <T> T[] getExtensions(ExtensionPointName<T> name) {
    return name.getExtensions();
  }
}
