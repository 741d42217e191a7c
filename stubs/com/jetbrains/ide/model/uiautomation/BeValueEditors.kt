// Stand-in for the host's protocol models of a label, a vertical grid of controls and a value editor whose popup shows
// a control of the backend's.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty

/** A label; [isBold] as it is drawn. */
class BeLabel private constructor(val isBold: Boolean, private val _text: RdProperty<String>) : BeControl() {
  constructor(isBold: Boolean = false) : this(isBold, RdProperty("", FrameworkMarshallers.String))

  val text: IProperty<String> get() = _text

  init {
    bindableChildren.add("text" to _text)
  }

  override fun deepClone() = BeLabel(isBold).also { it.text.set(text.value) }

  companion object : IMarshaller<BeLabel> {
    override val _type = BeLabel::class
    override val id: RdId get() = RdId.Null.mix("BeLabel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = BeLabel(buffer.readBoolean()).also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), RdId.read(buffer)) }
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeLabel) {
      buffer.writeBoolean(value.isBold)
      // Writes isBold and the id but not the text, so a label read back has an empty text; a
      // generated rd model would also write its text property.
      value.rdid.write(buffer)
    }
  }
}

/** Controls one under another. */
class BeVerticalGrid(val items: List<BeControl>) : BeControl() {
  init {
    items.forEachIndexed { i, item -> bindableChildren.add("item$i" to item) }
  }

  override fun deepClone() = BeVerticalGrid(items.map { it.deepClone() as BeControl })
}

/** A value shown as [text]; its popup shows the control [popupContent]. */
class BeValueEditorWithCustomBeControlPopup private constructor(
  private val _text: RdProperty<String>,
  private val _enabled: RdProperty<Boolean>,
  private val _tooltip: RdProperty<String?>,
  private val _popupContent: RdOptionalProperty<BeControl>
) : BeControl() {
  constructor(text: String = "") : this(RdProperty(text, FrameworkMarshallers.String), RdProperty(true, FrameworkMarshallers.Bool),
                                         RdProperty(null, nullable(FrameworkMarshallers.String)), RdOptionalProperty(com.jetbrains.rd.framework.AbstractPolymorphic(BeControl)))

  val text: IProperty<String> get() = _text
  override val enabled: IProperty<Boolean> get() = _enabled
  val tooltip: IProperty<String?> get() = _tooltip
  val popupContent: IOptProperty<BeControl> get() = _popupContent

  init {
    bindableChildren.add("text" to _text)
    bindableChildren.add("enabled" to _enabled)
    bindableChildren.add("tooltip" to _tooltip)
    bindableChildren.add("popupContent" to _popupContent)
  }

  /**
   * Only the text is copied; enabled, tooltip and popup content fall back to their defaults,
   * unlike generated rd models, whose deepClone copies every property.
   */
  override fun deepClone() = BeValueEditorWithCustomBeControlPopup(text.value)

  companion object : IMarshaller<BeValueEditorWithCustomBeControlPopup> {
    override val _type = BeValueEditorWithCustomBeControlPopup::class
    override val id: RdId get() = RdId.Null.mix("BeValueEditorWithCustomBeControlPopup")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = BeValueEditorWithCustomBeControlPopup().also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), RdId.read(buffer)) }
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeValueEditorWithCustomBeControlPopup) = value.rdid.write(buffer)
  }
}
