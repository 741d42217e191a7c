// Stand-in for the host platform's EditorActionManager: the handler of each editor action, wrapped by the handlers the plug-in descriptors register for it (com.intellij.editorActionHandler, with the handler they wrap as their constructor argument).
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.serviceContainer.ComponentManagerImpl

class EditorActionManager {
  private val handlers = HashMap<String, EditorActionHandler>()

  /** The handler of [actionId]: the base one set for it, wrapped by the registered ones (the first in the descriptor outermost). */
  @Synchronized
  fun getActionHandler(actionId: String): EditorActionHandler = handlers.getOrPut(actionId) { wrap(actionId, baseHandler(actionId)) }

  /** Sets the base handler of [actionId]; the registered handlers wrap it. Returns the handler it replaces. */
  @Synchronized
  fun setActionHandler(actionId: String, handler: EditorActionHandler): EditorActionHandler? =
    handlers.put(actionId, wrap(actionId, handler))

  private fun wrap(actionId: String, base: EditorActionHandler): EditorActionHandler {
    val app = ApplicationManager.getApplication() as ComponentManagerImpl
    val entries = ExtensionsAreaImpl.of(app).entries("com.intellij.editorActionHandler").filter { it.attributes["action"] == actionId }
    val ordered = entries.filter { it.attributes["order"] != "first" } + entries.filter { it.attributes["order"] == "first" }
    return ordered.fold(base) { inner, entry ->
      val type = Class.forName(entry.attributes.getValue("implementationClass"), true, app.classLoader)
      type.getConstructor(EditorActionHandler::class.java).newInstance(inner) as EditorActionHandler
    }
  }

  /** The handler of an action nothing handles: it does nothing. */
  private class NoActionHandler(private val actionId: String) : EditorActionHandler() {
    override fun doExecute(editor: com.intellij.openapi.editor.Editor, caret: com.intellij.openapi.editor.Caret?, dataContext: com.intellij.openapi.actionSystem.DataContext) {}

    override fun toString() = "no handler of $actionId"
  }

  /** The host's own handler of [actionId]: the clipboard actions, the keys that change text and Escape have one, the rest none. */
  private fun baseHandler(actionId: String): EditorActionHandler = when (actionId) {
    "EditorCopy" -> com.intellij.openapi.editor.actions.CopyOrCutActionHandler(false)
    "EditorCut" -> com.intellij.openapi.editor.actions.CopyOrCutActionHandler(true)
    "EditorPaste" -> com.intellij.openapi.editor.actions.PasteActionHandler()
    "EditorEnter" -> com.intellij.openapi.editor.actions.InsertTextActionHandler("Enter", "\n")
    "EditorTab" -> com.intellij.openapi.editor.actions.InsertTextActionHandler("Tab", "\t")
    "EditorBackSpace" -> com.intellij.openapi.editor.actions.DeleteCharActionHandler(true)
    "EditorDelete" -> com.intellij.openapi.editor.actions.DeleteCharActionHandler(false)
    "EditorEscape" -> com.intellij.openapi.editor.actions.EscapeActionHandler()
    else -> NoActionHandler(actionId)
  }

  /** The action that types a character into an editor. */
  fun getTypedAction(): TypedAction = TypedAction.getInstance()

  companion object {
    private val instance = EditorActionManager()

    @JvmStatic
    fun getInstance(): EditorActionManager = instance
  }
}
