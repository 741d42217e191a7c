package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.services.IdeBackend

/** Gives factories of parts of the Alt+Enter menu (extension point `com.intellij.rider.altEnter.actionsExtension`). */
interface AltEnterActionsExtension {
  fun getBulbMenuModelFactories(project: Project, editor: Editor, file: PsiFile): List<BulbMenuModelFactory>

  companion object {
    val EP_NAME = ExtensionPointName<AltEnterActionsExtension>("com.intellij.rider.altEnter.actionsExtension")

    /** The factories of all extensions for [file] in [editor], by priority; those that need a backend only when the project has one. */
    fun getBulbMenuModelFactoriesFor(project: Project, editor: Editor, file: PsiFile): List<BulbMenuModelFactory> {
      val hasBackend = IdeBackend.tryGetInstance(project) != null
      return EP_NAME.extensionList
        .flatMap { it.getBulbMenuModelFactories(project, editor, file) }
        .filter { hasBackend || !it.needsBackend() }
        .sortedBy { it.getPriority() }
    }
  }
}

/** The backend's bulb menu at the caret of the editor. */
class ReSharperAltEnterActionsExtension : AltEnterActionsExtension {
  override fun getBulbMenuModelFactories(project: Project, editor: Editor, file: PsiFile): List<BulbMenuModelFactory> =
    listOf(ReSharperPopupMenuModelFactory(ReSharperAltEnterPopupInvocationRequest()))
}
