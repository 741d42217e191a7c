// Stand-in for the host client's hiding of the backend's highlighters over text being typed.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.util.lifetime.Lifetime

/** Hides the editor's highlighters over [range] while [lifetime] lasts; this headless editor shows none, so none is hidden. */
fun vanishHighlighters(lifetime: Lifetime, range: TextRange, editor: Editor) {}
