// Stand-in for the host's reading of a bound editor's indents: what the backend put in the editor's text control model
// (null when it said nothing, or the synchronizer keeps no model).
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdIndentOptions

private fun EditorSynchronizer.indentOptions(): RdIndentOptions? = (this as? EditorSynchronizerBase)?.getEditorModel()?.indentOptions?.valueOrNull

fun EditorSynchronizer.getTabSize(): Int? = indentOptions()?.tabSize
fun EditorSynchronizer.getIndentSize(): Int? = indentOptions()?.indentSize
fun EditorSynchronizer.getUseTab(): Boolean? = indentOptions()?.useTab
fun EditorSynchronizer.getContinuousIndentSize(): Int? = indentOptions()?.continuousIndentSize
fun EditorSynchronizer.getSmartTabs(): Boolean? = indentOptions()?.smartTabs
