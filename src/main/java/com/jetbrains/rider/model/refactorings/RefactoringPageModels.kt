package com.jetbrains.rider.model.refactorings

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/** Whether the usages panel lets the user check usages in and out. */
enum class CheckBoxesState { Hidden, Visible }

/**
 * The usages a refactoring will change, found by the backend batch by batch into [content]; the user's check and
 * uncheck of a usage go back by the usage's index.
 */
class BeUsagesPanel private constructor(
  val projectId: RdProjectId,
  val checkBoxesState: CheckBoxesState,
  val content: RdUsageList,
  private val _enabled: RdProperty<Boolean>,
  private val _setChecked: RdSignal<Int>,
  private val _setUnchecked: RdSignal<Int>
) : BeControl() {
  constructor(projectId: RdProjectId, checkBoxesState: CheckBoxesState, content: RdUsageList) : this(projectId, checkBoxesState, content,
    RdProperty(true, FrameworkMarshallers.Bool), RdSignal(FrameworkMarshallers.Int), RdSignal(FrameworkMarshallers.Int))

  override val enabled: IProperty<Boolean> get() = _enabled
  val setChecked: ISignal<Int> get() = _setChecked
  val setUnchecked: ISignal<Int> get() = _setUnchecked

  init {
    bindableChildren.add("content" to content)
    bindableChildren.add("enabled" to _enabled)
    bindableChildren.add("setChecked" to _setChecked)
    bindableChildren.add("setUnchecked" to _setUnchecked)
  }

  override fun deepClone() = BeUsagesPanel(projectId, checkBoxesState, content.deepClone())

  companion object : IMarshaller<BeUsagesPanel> {
    override val _type: KClass<BeUsagesPanel> = BeUsagesPanel::class
    override val id: RdId get() = RdId.Null.mix("BeUsagesPanel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeUsagesPanel {
      val rdid = RdId.read(buffer)
      return BeUsagesPanel(RdProjectId.read(ctx, buffer), CheckBoxesState.values()[buffer.readInt()], RdUsageList.read(ctx, buffer)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeUsagesPanel) {
      value.rdid.write(buffer)
      RdProjectId.write(ctx, buffer, value.projectId)
      buffer.writeInt(value.checkBoxesState.ordinal)
      RdUsageList.write(ctx, buffer, value.content)
    }
  }
}

/** How a part of a signature changes: kept, added or removed. */
enum class ChangeSignatureState { Normal, Added, Removed }

/**
 * A part of a signature (a name, a parameter, a bracket): a leaf shows [text], a node is its [children] (indices
 * into the same list) side by side.
 */
data class ChangeSignatureItem(
  val text: String,
  val state: ChangeSignatureState,
  val isBold: Boolean,
  val isChanged: Boolean,
  val children: List<Int>
) {
  companion object : IMarshaller<ChangeSignatureItem> {
    override val _type: KClass<ChangeSignatureItem> = ChangeSignatureItem::class
    override val id: RdId get() = RdId.Null.mix("ChangeSignatureItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ChangeSignatureItem(buffer.readString(),
      ChangeSignatureState.values()[buffer.readInt()], buffer.readBoolean(), buffer.readBoolean(), buffer.readList { buffer.readInt() })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ChangeSignatureItem) {
      buffer.writeString(value.text)
      buffer.writeInt(value.state.ordinal)
      buffer.writeBoolean(value.isBold)
      buffer.writeBoolean(value.isChanged)
      buffer.writeList(value.children) { buffer.writeInt(it) }
    }
  }
}

/** The old part [from] (an index into the old items) moves to the new part [to]. */
data class ChangeSignatureArrows(val from: Int, val to: Int) {
  companion object : IMarshaller<ChangeSignatureArrows> {
    override val _type: KClass<ChangeSignatureArrows> = ChangeSignatureArrows::class
    override val id: RdId get() = RdId.Null.mix("ChangeSignatureArrows")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ChangeSignatureArrows(buffer.readInt(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ChangeSignatureArrows) {
      buffer.writeInt(value.from)
      buffer.writeInt(value.to)
    }
  }
}

/** The signature before and after a Change Signature refactoring, each a tree whose root is its last item. */
class ApplyChangeSignatureModel(
  val oldItems: MutableList<ChangeSignatureItem>,
  val newItems: MutableList<ChangeSignatureItem>,
  val arrows: MutableList<ChangeSignatureArrows>
) : BeControl() {
  override fun deepClone() = ApplyChangeSignatureModel(oldItems.toMutableList(), newItems.toMutableList(), arrows.toMutableList())

  companion object : IMarshaller<ApplyChangeSignatureModel> {
    override val _type: KClass<ApplyChangeSignatureModel> = ApplyChangeSignatureModel::class
    override val id: RdId get() = RdId.Null.mix("ApplyChangeSignatureModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ApplyChangeSignatureModel {
      val rdid = RdId.read(buffer)
      return ApplyChangeSignatureModel(buffer.readList { ChangeSignatureItem.read(ctx, buffer) }.toMutableList(),
        buffer.readList { ChangeSignatureItem.read(ctx, buffer) }.toMutableList(),
        buffer.readList { ChangeSignatureArrows.read(ctx, buffer) }.toMutableList()).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ApplyChangeSignatureModel) {
      value.rdid.write(buffer)
      buffer.writeList(value.oldItems) { ChangeSignatureItem.write(ctx, buffer, it) }
      buffer.writeList(value.newItems) { ChangeSignatureItem.write(ctx, buffer, it) }
      buffer.writeList(value.arrows) { ChangeSignatureArrows.write(ctx, buffer, it) }
    }
  }
}
