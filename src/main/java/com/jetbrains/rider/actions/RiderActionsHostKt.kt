/*
 * Turns a text shortcut, which may contain macOS modifier symbols, into an IntelliJ
 * KeyboardShortcut of one or two key strokes. The text is first rewritten into the space-separated
 * form that Swing's KeyStroke.getKeyStroke parses. It is then split on commas into strokes, and
 * the private helper parses each stroke, logging an error and giving null when parsing fails.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.diagnostic.Logger
import javax.swing.KeyStroke

fun String.toIdeaShortcut(): KeyboardShortcut? {
  if (isBlank()) return null
  val specialKeys = setOf(
    "Space", "Enter", "Delete",
    "Right", "Left", "Up", "Down", "Home", "Insert")

  // The lookbehind stops the plus in "Num +" from acting as a separator. For example,
  // "Ctrl+Shift+Enter" splits into Ctrl, Shift and Enter and joins as "control shift ENTER".
  val keys = this
    // macOS modifier symbols
    .replace("⌥", "alt ")
    .replace("⌃", "control ")
    .replace("⇧", "shift ")
    .replace("⌘", "meta ")
    .replace("⌦", "DELETE ")
    .splitToSequence(Regex("(?<!Num )\\+"))
    .map { key ->
      when (key) {
        // a special case for numpad+ numpad- keys
        "Num +" -> "ADD"
        "Num -" -> "SUBTRACT"
        "Ctrl" -> "control"
        "Control" -> "control"
        "Alt" -> "alt"
        "Meta" -> "meta"
        "Shift" -> "shift"
        "Bkspce" -> "BACK_SPACE"
        in specialKeys -> key.uppercase()
        else -> key
      }
    }
    .joinToString(" ")

  // Only one or two strokes are accepted. Three or more log an error and give null, and a stroke
  // that fails to parse also makes the whole result null.
  val keyStrokes = keys.split(",")
  val firstStroke = keyStrokes[0].toKeyStroke() ?: return null
  return if (keyStrokes.size == 1) {
    KeyboardShortcut(firstStroke, null)
  }
  else if (keyStrokes.size == 2) {
    val secondStroke = keyStrokes[1].toKeyStroke() ?: return null
    KeyboardShortcut(firstStroke, secondStroke)
  }
  else {
    Logger.getInstance(RiderActionsHost::class.java).error("Can't create keyboard shortcut for $keys")
    null
  }
}

private fun String.toKeyStroke(): KeyStroke? {
  return KeyStroke.getKeyStroke(this) ?: run {
    Logger.getInstance(RiderActionsHost::class.java).error("Can't create key stroke for $this")
    null
  }
}
