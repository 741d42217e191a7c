// Stand-in for the RPC UI layer's text helpers.
package com.jetbrains.rd.ui

/** The backend's text without its markup: the texts here are plain already. */
fun toSimpleText(text: String): String = text
