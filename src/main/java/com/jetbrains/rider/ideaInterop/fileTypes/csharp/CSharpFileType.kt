/*
 * Registers the C# source file type: named "C#", default extension cs, shown with the generic
 * any-type icon, and tied to CSharpLanguage.
 */
package com.jetbrains.rider.ideaInterop.fileTypes.csharp

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

/** C# source files (.cs). */
object CSharpFileType : LanguageFileType(CSharpLanguage) {
  override fun getName(): String = "C#"
  override fun getDescription(): String = "C# file"
  override fun getDefaultExtension(): String = "cs"
  override fun getIcon(): Icon = AllIcons.FileTypes.Any_type
}
