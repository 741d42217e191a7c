// Stand-in for the host's protocol models of usages the backend finds: a usage (or several merged into one) and a list filled batch by batch.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.IMutableViewableList
import kotlin.reflect.KClass

/** A usage, by its [index] among those of its search, with the text it is shown by. */
abstract class RdUsageBase(val index: Int, val text: String) {
  companion object : IAbstractDeclaration<RdUsageBase> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdUsageBase =
      throw IllegalStateException("Unknown usage type $unknownId")
  }
}

class RdUsage(index: Int, text: String) : RdUsageBase(index, text) {
  companion object : IMarshaller<RdUsage> {
    override val _type: KClass<RdUsage> = RdUsage::class
    override val id: RdId get() = RdId.Null.mix("RdUsage")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdUsage(buffer.readInt(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUsage) {
      buffer.writeInt(value.index)
      buffer.writeString(value.text)
    }
  }
}

/** Usages on one line shown as one. */
class RdMergedUsage(index: Int, text: String, val merged: List<RdUsage>) : RdUsageBase(index, text) {
  companion object : IMarshaller<RdMergedUsage> {
    override val _type: KClass<RdMergedUsage> = RdMergedUsage::class
    override val id: RdId get() = RdId.Null.mix("RdMergedUsage")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdMergedUsage(buffer.readInt(), buffer.readString(), buffer.readList { RdUsage.read(ctx, buffer) })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMergedUsage) {
      buffer.writeInt(value.index)
      buffer.writeString(value.text)
      buffer.writeList(value.merged) { RdUsage.write(ctx, buffer, it) }
    }
  }
}

/** The usages found so far: each element is a batch the backend added. */
class RdUsageList private constructor(private val _items: RdList<List<RdUsageBase>>) : RdBindableBase() {
  constructor() : this(RdList(batchSerializer))

  val items: IMutableViewableList<List<RdUsageBase>> get() = _items

  init {
    bindableChildren.add("items" to _items)
  }

  /**
   * Gives a new empty list, so the batches already added are not copied. A generated rd model's
   * deepClone clones its children, so a clone of the host's list keeps its batches.
   */
  override fun deepClone() = RdUsageList()

  companion object : IMarshaller<RdUsageList> {
    private val batchSerializer = object : ISerializer<List<RdUsageBase>> {
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { AbstractPolymorphic(RdUsageBase).read(ctx, buffer) }
      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<RdUsageBase>) =
        buffer.writeList(value) { AbstractPolymorphic(RdUsageBase).write(ctx, buffer, it) }
    }

    override val _type: KClass<RdUsageList> = RdUsageList::class
    override val id: RdId get() = RdId.Null.mix("RdUsageList")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdUsageList().withId(RdId.read(buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUsageList) = value.rdid.write(buffer)
  }
}
