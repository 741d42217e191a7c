/*
 * A lightweight, non-physical element that wraps one node of the session model so the hierarchy
 * framework can use it as a target. Its name and text are the model's styled text flattened to
 * plain text. Its file is looked up from the model's file path each time it is asked for.
 * Navigation goes back to the session by element id instead of using offsets, and the element has
 * no AST, no children and no text range.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.rd.ui.util.toText
import com.jetbrains.rider.model.RdCallHierarchyElement
import com.jetbrains.rider.model.RdCallHierarchySession
import com.jetbrains.rider.model.RdCallHierarchySessionNavigateArgs
import com.jetbrains.rider.util.idea.getPsiFile
import java.nio.file.Paths
import javax.swing.Icon

class RiderCallHierarchyElement(
    private val myProject: Project,
    val sessionModel: RdCallHierarchySession,
    val elementModel: RdCallHierarchyElement,
    val icon: Icon?
) :
    PsiElementBase() {

    /**
     * Lookup refreshes the virtual file system, so a file not yet known to it can still be found;
     * a path with no file gives null.
     */
    override fun getContainingFile(): PsiFile? {
        val path = Paths.get(elementModel.filePath)
        val file = VfsUtil.findFile(path, true)
        if (file == null) return null
        val fileDocumentManager = FileDocumentManager.getInstance()
        val psiDocumentManager = PsiDocumentManager.getInstance(this.project)
        return file.getPsiFile(fileDocumentManager, psiDocumentManager)
    }

    /**
     * Taken from the containing file, falling back to Language.ANY when no file is found.
     */
    override fun getLanguage(): Language {
        this.containingFile?.let {
            return it.language ?: Language.ANY
        }
        return Language.ANY
    }

    override fun getChildren(): Array<PsiElement> = emptyArray()

    override fun getParent(): PsiElement? = this.containingFile

    /**
     * The null range and zero offsets mean the element has no position in the file text; only the
     * session knows where it is.
     */
    override fun getTextRange(): TextRange? = null

    override fun getStartOffsetInParent(): Int = 0

    /**
     * The length of the flattened text, not of any source range.
     */
    override fun getTextLength(): Int = this.text.length

    override fun findElementAt(offset: Int): PsiElement? = null

    override fun getTextOffset(): Int = 0

    override fun getName(): String = elementModel.text.toText()

    override fun getText(): String = this.name

    override fun textToCharArray(): CharArray {
        return this.text.toCharArray()
    }

    override fun getNode(): ASTNode? = null

    override fun getProject(): Project = myProject

    override fun isPhysical(): Boolean = false

    override fun getIcon(flags: Int): Icon? = icon

    /**
     * Sends the model id and focus flag to the session; the actual editor jump is done by whoever
     * handles that signal.
     */
    override fun navigate(requestFocus: Boolean) {
        sessionModel.navigate.fire(RdCallHierarchySessionNavigateArgs(elementModel.id, requestFocus))
    }
}
