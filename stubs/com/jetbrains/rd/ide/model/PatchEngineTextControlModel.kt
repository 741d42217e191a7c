// Stand-in for the host's protocol model of an editor under the patch engine: its caret state and the scrolling requests.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty

class PatchEngineTextControlModel(
  initialCaretState: RdCaretState?,
  creationSide: CreationSide,
  extensions: Array<TextControlExtension>
) : TextControlModel(creationSide, extensions) {
  private val _scrolling = RdSignal(ScrollingInfo)

  /** The carets as the side that moved them last sent them. */
  val caretState: IOptProperty<RdCaretState> = OptProperty<RdCaretState>().also { p -> initialCaretState?.let { p.set(it) } }
  val scrolling: ISignal<ScrollingInfo> get() = _scrolling

  init {
    bindableChildren.add("scrolling" to _scrolling)
  }

  override fun deepClone() = PatchEngineTextControlModel(caretState.valueOrNull, creationSide, extensions)
}
