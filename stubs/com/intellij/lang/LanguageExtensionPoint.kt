// Stand-in for the host platform's bean of a language extension: the language id and the implementation class,
// created (once) when the instance is first asked for.
package com.intellij.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.serviceContainer.ComponentManagerImpl

open class LanguageExtensionPoint<T> {
  @JvmField var language: String? = null
  @JvmField var implementationClass: String? = null

  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy {
    val app = ApplicationManager.getApplication() as ComponentManagerImpl
    app.instantiate(Class.forName(requireNotNull(implementationClass) { "No implementation class for language $language" }, true, app.classLoader)) as T
  }
}
