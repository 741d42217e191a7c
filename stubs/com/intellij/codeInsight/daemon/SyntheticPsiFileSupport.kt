// Stand-in for the host platform's SyntheticPsiFileSupport: files made outside the project (diff panes) that stand for a file on disk.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

object SyntheticPsiFileSupport {
  private val ORIGINAL_PATH = Key.create<String>("SyntheticPsiFileSupport.originalPath")

  /** Marks [file] as an outsider standing for the file at [originalPath] (null when none). */
  @JvmStatic
  fun markFile(file: VirtualFile, originalPath: String?) = file.putUserData(ORIGINAL_PATH, originalPath ?: "")

  @JvmStatic
  fun isOutsiderFile(file: PsiFile?): Boolean = file?.virtualFile?.getUserData(ORIGINAL_PATH) != null

  /** The path of the file the outsider stands for; null when it stands for none. */
  @JvmStatic
  fun getOriginalFilePath(file: VirtualFile?): String? = file?.getUserData(ORIGINAL_PATH)?.takeIf { it.isNotEmpty() }
}
