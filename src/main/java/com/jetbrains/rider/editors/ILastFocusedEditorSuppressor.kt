package com.jetbrains.rider.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime

/** Holds the front end's changes of the last focused editor back from the backend for a while (project-session service). */
interface ILastFocusedEditorSuppressor {
  /** Whether a suppression may start now (no veto is held). */
  val maySuppress: Boolean

  /** Forbids suppressions while [lifetime] lasts. */
  fun vetoSuppression(lifetime: Lifetime, reason: String)

  /** Holds back the changes of [editor] (its document, carets and typing) while [lifetime] lasts; false when that is not possible now. */
  fun suppressForLastFocusedEditorChanges(editor: Editor, lifetime: Lifetime, reason: String): Boolean

  /** Releases every suppression at once; false when some could not be released. */
  fun forceReleaseSuppressionForLastFocusedEditor(reason: String): Boolean
}
