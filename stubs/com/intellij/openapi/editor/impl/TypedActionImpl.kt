// Stand-in for the host platform's TypedActionImpl: its raw handler splits the typing command so post-processing undoes apart.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.actionSystem.TypedActionHandler

@Service
class TypedActionImpl : TypedAction() {
  class DefaultRawTypedHandler {
    /** What the running typing command changes from now on is a separate undo step. */
    fun beginUndoablePostProcessing() = CommandProcessor.getInstance().splitCurrentCommand()
  }

  private val rawHandler = DefaultRawTypedHandler()

  /**
   * Typing: the typed-handler delegates (EP com.intellij.typedHandler) are asked first; unless one stops it, the
   * character replaces the selection at the caret in a "Typing" command, and the delegates are told it was typed.
   */
  private val handler = TypedActionHandler { editor, c, dataContext ->
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus
      .syncPublisher(com.intellij.openapi.actionSystem.ex.AnActionListener.TOPIC).beforeEditorTyping(c, dataContext)
    // a character that can go on an open lookup's prefix joins it (the host's default char filter): the lookup's prefix listeners
    // are told before it is typed and after, instead of the typed-handler delegates, and the lookup narrows to the items it matches
    (com.intellij.codeInsight.lookup.LookupManager.getActiveLookup(editor) as? com.intellij.codeInsight.lookup.impl.LookupImpl)?.takeIf { Character.isJavaIdentifierPart(c) }?.let {
      it.fireBeforeAppendPrefix(c)
      com.intellij.openapi.command.WriteCommandAction.writeCommandAction(editor.project).withName("Typing").run<RuntimeException> {
        com.intellij.openapi.editor.EditorModificationUtil.deleteSelectedText(editor)
        com.intellij.openapi.editor.EditorModificationUtil.insertStringAtCaret(editor, c.toString(), true, true)
      }
      it.appendPrefix(c)
      return@TypedActionHandler
    }
    val project = editor.project
    val file = project?.let { com.intellij.psi.PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
    val delegates = com.intellij.openapi.extensions.ExtensionPointName.create<com.intellij.codeInsight.editorActions.TypedHandlerDelegate>("com.intellij.typedHandler").extensionList
    if (project != null && file != null) {
      val fileType = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(file.name)
      for (delegate in delegates) {
        if (delegate.checkAutoPopup(c, project, editor, file) == com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result.STOP) break
      }
      for (delegate in delegates) {
        if (delegate.beforeCharTyped(c, project, editor, file, fileType) == com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result.STOP) return@TypedActionHandler
      }
    }
    com.intellij.openapi.command.WriteCommandAction.writeCommandAction(project).withName("Typing").run<RuntimeException> {
      com.intellij.openapi.editor.EditorModificationUtil.deleteSelectedText(editor)
      com.intellij.openapi.editor.EditorModificationUtil.insertStringAtCaret(editor, c.toString(), true, true)
    }
    if (project != null && file != null) {
      for (delegate in delegates) {
        if (delegate.charTyped(c, project, editor, file) == com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result.STOP) return@TypedActionHandler
      }
    }
  }

  /**
   * The raw handler: a character that cannot go on an open lookup's prefix ends it first (the host's default char filter): a
   * focused lookup's item is chosen with it (the item's insertion adds the character, apart from any key's patch), an unfocused
   * lookup closes and the character is typed. While the patch engine is on, a key typed in one of its editors goes through the
   * session's type-key request.
   */
  private val rawTypedHandler = TypedActionHandler { editor, c, dataContext ->
    val lookup = (com.intellij.codeInsight.lookup.LookupManager.getActiveLookup(editor) as? com.intellij.codeInsight.lookup.impl.LookupImpl)?.takeIf { !Character.isJavaIdentifierPart(c) }
    lookup?.currentItem?.takeIf { lookup.isFocused }?.let { lookup.finishLookup(c, it); return@TypedActionHandler } ?: lookup?.hideLookup(false)
    if (!com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncRawTypedHandler.execute(editor, c, dataContext, handler)) handler.execute(editor, c, dataContext)
  }

  override fun getHandler(): TypedActionHandler = rawTypedHandler

  fun getDefaultRawTypedHandler(): DefaultRawTypedHandler = rawHandler
}
