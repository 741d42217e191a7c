// Stand-in for the host platform's WeigherExtensionPoint: a weigher registered under a key and an id.
package com.intellij.psi

import com.intellij.openapi.extensions.ExtensionPointName

class WeigherExtensionPoint {
  var key: String = ""
  var id: String = ""
  var implementationClass: String = ""

  /** The weigher the extension names, made once. */
  val instance: Weigher<*, *> by lazy { Class.forName(implementationClass).getDeclaredConstructor().newInstance() as Weigher<*, *> }

  companion object {
    @JvmField
    val EP: ExtensionPointName<WeigherExtensionPoint> = ExtensionPointName("com.intellij.weigher")
  }
}
