// Stand-in for the host's key event dispatcher: a key typed as a shortcut (`key Shift+F6`) finds the actions the
// default keymap (and the shortcuts registered on actions) binds it to and runs them through the input-event path,
// where the plug-in's interceptors and promoters take part, in the focus's context (the selected editor).
package com.intellij.idea

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.impl.performInputEventActions
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import java.io.PrintStream
import javax.swing.KeyStroke

object KeyConsole {
  /** The host's default keymap: the shortcuts of the actions this host registers and of those the backend takes over. */
  val defaultKeymap: Map<String, String> = linkedMapOf(
    "EditorEscape" to "Escape", "EditorEnter" to "Enter", "EditorTab" to "Tab", "EditorBackSpace" to "Back_Space", "EditorDelete" to "Delete",
    "EditorCopy" to "Ctrl+C", "EditorCut" to "Ctrl+X", "EditorPaste" to "Ctrl+V", "CodeCompletion" to "Ctrl+Space",
    "RenameElement" to "Shift+F6", "ChangeSignature" to "Ctrl+F6", "MembersPullUp" to "Ctrl+Shift+Alt+U", "CopyElement" to "F5",
    "ReformatCode" to "Ctrl+Alt+L", "DelegateMethods" to "Ctrl+Alt+Shift+D", "QuickJavaDoc" to "Ctrl+Q", "TypeHierarchy" to "Ctrl+H",
    "ShowIntentionActions" to "Alt+Enter")

  /** The shortcut of a typed text: keys joined by `+` (Ctrl, Alt, Shift, Meta and a key name), a second stroke after `, `; null when it names no key. */
  fun parse(text: String): KeyboardShortcut? {
    val strokes = text.split(",").map { stroke ->
      val keys = stroke.trim().split("+").filter { it.isNotBlank() }
      if (keys.isEmpty()) return null
      val modifiers = keys.dropLast(1).map { if (it.equals("Ctrl", true)) "control" else it.lowercase() }
      KeyStroke.getKeyStroke((modifiers + keys.last().uppercase()).joinToString(" ")) ?: return null
    }
    return if (strokes.size in 1..2) KeyboardShortcut(strokes[0], strokes.getOrNull(1)) else null
  }

  /** Types [text] as a shortcut in the open project: prints the actions it is bound to and the one that ran. */
  fun type(project: Project?, text: String, out: PrintStream) {
    val shortcut = parse(text) ?: return out.println("Not a shortcut: $text")
    val manager = ActionManager.getInstance()
    val ids = ActionManagerEx.getInstanceEx().getActionIdList("").filter { id ->
      defaultKeymap[id]?.let(::parse) == shortcut || manager.getAction(id)?.shortcutSet?.shortcuts?.contains(shortcut) == true
    }
    if (ids.isEmpty()) return out.println("Key $text: no action is bound to it")
    val editor = project?.let { FileEditorManager.getInstance(it).selectedTextEditor }
    val file = editor?.let { project.let { p -> FileEditorManager.getInstance(p).selectedFiles.firstOrNull() } }
    val context = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .add(CommonDataKeys.EDITOR, editor)
      .add(CommonDataKeys.VIRTUAL_FILE, file)
      .add(CommonDataKeys.PSI_FILE, file?.let { PsiManager.getInstance(project!!).findFile(it) })
      .add(PlatformDataKeys.CONTEXT_COMPONENT, editor?.contentComponent)
      .build()
    val dispatcher = IdeEventQueue.getInstance().keyEventDispatcher.context
    var performed: String? = null
    java.awt.EventQueue.invokeAndWait {
      dispatcher.setShortcut(shortcut)
      try {
        performed = performInputEventActions(ids.map { manager.getAction(it) }, context, "keyboard shortcut")?.let { manager.getId(it) ?: it.toString() }
      }
      finally {
        dispatcher.setShortcut(null)
      }
    }
    out.println("Key $text (${ids.joinToString()}): ${performed?.let { "ran $it" } ?: "nothing ran"}")
    // as after an action run by id, the next command waits for what the one run set going (a backend action's pages)
    HostConsole.settle()
  }
}
