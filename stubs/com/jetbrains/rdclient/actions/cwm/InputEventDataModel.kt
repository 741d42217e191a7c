// Stand-in for the host client's model of the input event an action came with, as kept while the action runs.
package com.jetbrains.rdclient.actions.cwm

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

data class InputEventDataModel(val id: Int, val modifiers: Int, val keyCode: Int, val keyChar: Char, val x: Int, val y: Int, val clickCount: Int, val button: Int)

fun InputEvent.toDataModel(): InputEventDataModel = when (this) {
  is KeyEvent -> InputEventDataModel(id, modifiersEx, keyCode, keyChar, 0, 0, 0, 0)
  is MouseEvent -> InputEventDataModel(id, modifiersEx, 0, KeyEvent.CHAR_UNDEFINED, x, y, clickCount, button)
  else -> InputEventDataModel(id, modifiersEx, 0, KeyEvent.CHAR_UNDEFINED, 0, 0, 0, 0)
}
