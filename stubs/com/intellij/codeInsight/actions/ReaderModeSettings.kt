// Stand-in for the host platform's reader mode: files that cannot be edited (libraries, read-only files) open read-only
// with comments rendered, while the project's setting is on.
package com.intellij.codeInsight.actions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

class ReaderModeSettings private constructor() {
  var enabled: Boolean = true

  companion object {
    private val KEY = Key.create<ReaderModeSettings>("ReaderModeSettings")

    @JvmStatic
    fun getInstance(project: Project): ReaderModeSettings =
      synchronized(project) { project.getUserData(KEY) ?: ReaderModeSettings().also { project.putUserData(KEY, it) } }

    /** Whether [file] in [editor] is shown in reader mode: it cannot be written. */
    @JvmStatic
    fun matchMode(project: Project?, file: VirtualFile?, editor: Editor?): Boolean = file != null && !file.isWritable
  }
}

object ReaderModeSettingsListener {
  /** Shows the reader mode's settings; this host has no settings dialog to go to, so it only says so in the log. */
  @JvmStatic
  fun goToEditorReaderMode() = com.intellij.openapi.diagnostic.Logger.getInstance(ReaderModeSettingsListener::class.java).info("reader mode settings asked for")
}
