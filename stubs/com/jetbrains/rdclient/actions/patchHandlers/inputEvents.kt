// Stand-in for the host client's copy of a kept input event onto a component.
package com.jetbrains.rdclient.actions.patchHandlers

import com.jetbrains.rdclient.actions.cwm.InputEventDataModel
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/** The event [model] describes, with [component] as its source. */
fun copy(model: InputEventDataModel, component: Component): InputEvent =
  if (model.id in KeyEvent.KEY_FIRST..KeyEvent.KEY_LAST)
    KeyEvent(component, model.id, System.currentTimeMillis(), model.modifiers, model.keyCode, model.keyChar)
  else
    MouseEvent(component, model.id, System.currentTimeMillis(), model.modifiers, model.x, model.y, model.clickCount, false, model.button)
