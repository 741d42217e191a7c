// Stand-in for the RPC UI layer's builder of backend-described controls.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid

class BeGridBuilder {
  val items = mutableListOf<BeControl>()
}

/** A grid of the controls [init] adds, one under another. */
fun verticalGrid(init: BeGridBuilder.() -> Unit): BeControl = BeVerticalGrid(BeGridBuilder().apply(init).items)

fun BeGridBuilder.label(text: String): BeLabel = BeLabel().also { it.text.set(text); items.add(it) }
