// Stand-in for the host client's lookup of the protocol model an editor is bound to.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlModel

private val TEXT_CONTROL_MODEL = Key.create<TextControlModel>("rdclient.textControlModel")

/** The model of the bound editor, null while it is not bound. */
fun Editor.getTextControlModel(): TextControlModel? = getUserData(TEXT_CONTROL_MODEL)

val Editor.textControlModel: TextControlModel? @JvmName("textControlModelOf") get() = getTextControlModel()

/** Records [model] as the editor's until it is removed (null). */
fun Editor.putTextControlModel(model: TextControlModel?) = putUserData(TEXT_CONTROL_MODEL, model)

@JvmName("textControlModelOfEditor")
fun getTextControlModel(editor: Editor): TextControlModel? = editor.getTextControlModel()
