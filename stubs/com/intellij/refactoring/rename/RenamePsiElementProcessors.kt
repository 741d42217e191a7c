// Stand-in for the host platform's rename processors: the one that renames an element (the registered
// com.intellij.renamePsiElementProcessor extensions first, then the plain one), what it renames and how.
package com.intellij.refactoring.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

abstract class RenamePsiElementProcessorBase {
  abstract fun canProcessElement(element: PsiElement): Boolean

  /** The element a rename of [element] renames (the element itself, or one it stands for); null when there is none. */
  open fun substituteElementToRename(element: PsiElement, editor: Editor?): PsiElement? = element

  /** Gives [element] the name [newName]: a file or folder is renamed on disk. */
  open fun renameElement(element: PsiElement, newName: String) {
    val file = (element as? PsiFileSystemItem)?.virtualFile ?: throw IllegalArgumentException("Can't rename $element")
    file.rename(this, newName)
  }

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<RenamePsiElementProcessorBase>("com.intellij.renamePsiElementProcessor")

    @JvmStatic
    fun forPsiElement(element: PsiElement): RenamePsiElementProcessorBase =
      EP_NAME.extensionList.firstOrNull { it.canProcessElement(element) } ?: RenamePsiElementProcessor.DEFAULT
  }
}

open class RenamePsiElementProcessor : RenamePsiElementProcessorBase() {
  override fun canProcessElement(element: PsiElement): Boolean = element is PsiFileSystemItem

  companion object {
    @JvmField
    val DEFAULT = RenamePsiElementProcessor()
  }
}

/** A processor of files that hold a declaration following the file's name (a type named as its file). */
interface RenameMatchingDeclarationInFileProcessor {
  fun findMatchingDeclaration(file: PsiFile): PsiElement?
}
