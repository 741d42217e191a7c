// Stand-in for the host platform's CodeFoldingOptionsProvider: a section of the Code Folding settings page, registered as `codeFoldingOptionsProvider`.
package com.intellij.application.options.editor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.UnnamedConfigurable

interface CodeFoldingOptionsProvider : UnnamedConfigurable {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<CodeFoldingOptionsProvider>("com.intellij.codeFoldingOptionsProvider")
  }
}
