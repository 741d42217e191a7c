package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel

/** The editor's backend completion state, made on first use and kept with the editor. */
fun getCompletionStateData(editor: Editor): CompletionStateData = editor.completionStateData

/** The caret offset the text control last synchronised with the backend, -1 while none is known. */
val TextControlModel.currentOffsetSafe: Int
  get() = (this as? RiderTextControlModel)?.selection?.valueOrNull?.selection?.activePosition?.offset ?: -1

@JvmName("currentOffsetSafeOf")
fun getCurrentOffsetSafe(model: TextControlModel?): Int = model?.currentOffsetSafe ?: -1

/** The prefix the text control's open completion session was started with; null without a session or prefix. */
fun getCurrentSessionPrefix(model: TextControlModel): String? = model.completionModel.completionSession.value?.parameters?.prefix
