// Stand-in for the host's rich text rendering: the backend's styled text appended to a colored component.
package com.jetbrains.rdclient.util.idea.ui

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RichTextModel
import java.awt.Color

fun append(component: SimpleColoredComponent, text: RichTextModel, background: Color?) {
  for (part in text.parts) component.append(part.text, SimpleTextAttributes(part.style, null, background, null))
}
