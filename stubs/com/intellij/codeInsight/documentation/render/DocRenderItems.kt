// Stand-in for the host platform's rendered documentation: the documentation comments an editor shows rendered (each
// an item over the comment's range, folded to its rendered text when collapsed), computed from the registered inline
// documentation providers, and whether an editor renders them.
package com.intellij.codeInsight.documentation.render

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.InlineDocumentationProvider
import com.intellij.psi.PsiFile

/** A comment of [editor] shown rendered as [textToRender]; collapsed while its fold region is. */
class DocRenderItem internal constructor(val editor: Editor, val highlighter: RangeMarker, var textToRender: String?) {
  var foldRegion: FoldRegion? = null
    internal set

  /** Shows the comment as text if it was rendered, rendered if it was text. */
  fun toggle() {
    val region = foldRegion ?: return
    editor.foldingModel.runBatchFoldingOperation { region.isExpanded = !region.isExpanded }
  }
}

class DocRenderItemManager {
  fun getItems(editor: Editor): Collection<DocRenderItem>? = editor.getUserData(ITEMS)

  fun removeAllItems(editor: Editor) {
    val items = editor.getUserData(ITEMS) ?: return
    editor.putUserData(ITEMS, null)
    for (item in items) {
      item.foldRegion?.let(editor.foldingModel::removeFoldRegion)
      item.highlighter.dispose()
    }
  }

  /** Makes [editor]'s items those of [items]: the same ranges keep their item, others go, new ones come collapsed if [collapseNew]. */
  internal fun setItems(editor: Editor, items: DocRenderPassFactory.Items, collapseNew: Boolean) {
    val old = editor.getUserData(ITEMS).orEmpty().associateBy { it.highlighter.textRange }
    val next = items.map { item ->
      old[item.textRange]?.also { it.textToRender = item.textToRender } ?: DocRenderItem(editor, editor.document.createRangeMarker(item.textRange.startOffset, item.textRange.endOffset), item.textToRender).also {
        it.foldRegion = editor.foldingModel.addFoldRegion(item.textRange.startOffset, item.textRange.endOffset, "")
        it.foldRegion?.isExpanded = !collapseNew
      }
    }
    for (item in old.values) if (next.none { it === item }) {
      item.foldRegion?.let(editor.foldingModel::removeFoldRegion)
      item.highlighter.dispose()
    }
    editor.putUserData(ITEMS, next)
  }

  companion object {
    private val ITEMS = Key.create<List<DocRenderItem>>("DocRenderItemManager.items")
    private val instance = DocRenderItemManager()

    @JvmStatic
    fun getInstance(): DocRenderItemManager = instance
  }
}

object DocRenderPassFactory {
  /** A comment over [textRange] to show rendered as [textToRender]. */
  class Item(val textRange: TextRange, val textToRender: String?)

  class Items(private val items: List<Item>) : Iterable<Item> by items {
    fun isEmpty(): Boolean = items.isEmpty()
  }

  /** The comments of [file] the inline documentation providers find, in [editor]'s document. */
  @JvmStatic
  fun calculateItemsToRender(editor: Editor, file: PsiFile): Items =
    Items(InlineDocumentationProvider.EP_NAME.extensionList.flatMap { it.inlineDocumentationItems(file) }
            .map { Item(it.documentationRange, it.renderText()) }
            .filter { it.textRange.endOffset <= editor.document.textLength }
            .sortedBy { it.textRange.startOffset })

  @JvmStatic
  fun applyItemsToRender(editor: Editor, project: Project, items: Items, collapseNewRegions: Boolean) =
    DocRenderItemManager.getInstance().setItems(editor, items, collapseNewRegions)
}

object DocRenderManager {
  private val ENABLED = Key.create<Boolean>("DocRenderManager.enabled")

  /** Whether [editor] renders comments: as set for it, or else as the editor settings say. */
  @JvmStatic
  fun isDocRenderingEnabled(editor: Editor): Boolean =
    editor.getUserData(ENABLED) ?: EditorSettingsExternalizable.getInstance().isDocCommentRenderingEnabled

  @JvmStatic
  fun setDocRenderingEnabled(editor: Editor, enabled: Boolean?) = editor.putUserData(ENABLED, enabled)

  /** Every editor renders comments as the settings say again, its rendered items collapsed so or expanded. */
  @JvmStatic
  fun resetAllEditorsToDefaultState() {
    val enabled = EditorSettingsExternalizable.getInstance().isDocCommentRenderingEnabled
    for (editor in com.intellij.openapi.editor.EditorFactory.getInstance().allEditors) {
      editor.putUserData(ENABLED, null)
      val items = DocRenderItemManager.getInstance().getItems(editor) ?: continue
      editor.foldingModel.runBatchFoldingOperation { items.forEach { it.foldRegion?.isExpanded = !enabled } }
    }
  }
}

/** The host's ToggleRenderedDocPresentation action: runs the registered intentions of its name available at the editor's caret. */
class ToggleRenderedDocPresentationAction : com.intellij.openapi.actionSystem.AnAction(com.intellij.idea.ActionsBundle.message("action.ToggleRenderedDocPresentation.text")) {
  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR) ?: return
    com.intellij.codeInsight.intention.IntentionActionBean.EP_NAME.extensionList.map { it.instance }
      .filter { it.text == templatePresentation.text && it.isAvailable(project, editor, null) }.forEach { it.invoke(project, editor, null) }
  }
}
