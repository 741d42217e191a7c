// Stand-in for the host platform's BaseExtensionPointName: what names an extension point, of any kind.
package com.intellij.openapi.extensions;

public abstract class BaseExtensionPointName<T> {
}
