/*
 * Holds the lightweight text control id key and an Editor property that reads it, null when unset.
 */
package com.intellij.rider.lightweightBackend.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

val lightweightTextControlIdKey = Key<TextControlId>("LightweightTextControlModelIdKey")

val Editor.lightweightTextControlId: TextControlId?
  get() = getUserData(lightweightTextControlIdKey)
