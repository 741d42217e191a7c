// Stand-in for the host platform's CachesInvalidator: a part that can drop its caches when the user asks (extension point com.intellij.cachesInvalidator).
package com.intellij.ide.caches

import com.intellij.openapi.extensions.ExtensionPointName

abstract class CachesInvalidator {
  /** What the option in the invalidate-caches dialog says; null shows no option. */
  open fun getDescription(): String? = null

  abstract fun invalidateCaches()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CachesInvalidator> = ExtensionPointName.create("com.intellij.cachesInvalidator")
  }
}
