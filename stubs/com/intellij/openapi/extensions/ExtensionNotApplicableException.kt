// Stand-in for the host platform's signal, thrown while an extension is created, that it does not apply here: the
// extension is then left out of its point.
package com.intellij.openapi.extensions

class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
  companion object {
    @JvmStatic
    fun create(): ExtensionNotApplicableException = ExtensionNotApplicableException()
  }
}
