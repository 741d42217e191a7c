// Stand-in for the host platform's LanguageUtil: the language of a file, by its file type.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.VirtualFile

object LanguageUtil {
  @JvmStatic
  fun getFileLanguage(file: VirtualFile?): Language? = (file?.fileType as? LanguageFileType)?.language
}
