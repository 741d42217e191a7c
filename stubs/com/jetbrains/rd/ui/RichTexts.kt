// Stand-in for the RPC UI layer's text helpers.
package com.jetbrains.rd.ui

/** The backend's text without its markup: the texts here are plain already. */
fun toSimpleText(text: String): String = text

/** The backend's styled text as plain text: its parts joined; null when it has none. */
fun com.jetbrains.rd.ide.model.RichTextModel.toSimpleText(): String? = parts.takeIf { it.isNotEmpty() }?.joinToString("") { it.text }
