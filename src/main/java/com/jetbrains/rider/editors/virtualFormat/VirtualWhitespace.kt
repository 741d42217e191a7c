package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.Inlay

/** Whitespace shown virtually: the fold hiding the text's own whitespace and the inlay drawing the formatted one. */
data class VirtualWhitespace(val obscuringFoldRegion: FoldRegion?, val paddingInlay: Inlay<*>?)
