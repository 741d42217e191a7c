package com.jetbrains.rider.inspections.typeHierarchy.elements

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase

/** A PSI element that stands for a part of a backend type hierarchy: no file, text range or children; its text is its name. */
abstract class RiderTypeHierarchyElementBase(private val myProject: Project) : PsiElementBase() {
  override fun getLanguage(): Language = Language.ANY
  override fun getChildren(): Array<PsiElement> = emptyArray()
  override fun getTextRange(): TextRange? = null
  override fun getStartOffsetInParent(): Int = 0
  override fun getTextLength(): Int = text.length
  override fun findElementAt(offset: Int): PsiElement? = null
  override fun getTextOffset(): Int = 0
  override fun getText(): String = name ?: ""
  override fun textToCharArray(): CharArray = text.toCharArray()
  override fun getNode(): ASTNode? = null
  override fun getProject(): Project = myProject
  override fun isPhysical(): Boolean = false
}
