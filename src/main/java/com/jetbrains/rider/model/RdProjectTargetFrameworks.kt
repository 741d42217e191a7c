/*
 * Carries the frameworks a project targets as an optional list of framework ids that stays in sync
 * between the two sides. RdTargetFrameworkId is a one-string value, and its marshaller writes and
 * reads only that string. RdTargetFrameworkId.list() wraps that marshaller so a whole list goes
 * through the same read and write. RdProjectTargetFrameworks keeps the list in an optional
 * property, which stays unset until one side sets it. It registers that property as a bindable
 * child, and it serialises its own RdId ahead of the property.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

/** A target framework a project builds for, named by its [id] (such as "net8.0"). */
data class RdTargetFrameworkId(val id: String) {
  companion object : IMarshaller<RdTargetFrameworkId> {
    override val _type: KClass<RdTargetFrameworkId> = RdTargetFrameworkId::class
    /**
     * The id comes from the type name mixed into RdId.Null rather than from a stored number, so
     * both sides get the same id as long as they mix the same string.
     */
    override val id: RdId get() = RdId.Null.mix("RdTargetFrameworkId")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdTargetFrameworkId(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTargetFrameworkId) = buffer.writeString(value.id)
  }
}

/** The target frameworks of one project, known once the backend has read the project. */
class RdProjectTargetFrameworks private constructor(
  private val _targetFrameworkIds: RdOptionalProperty<List<RdTargetFrameworkId>>
) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(RdTargetFrameworkId.list()))

  val targetFrameworkIds: IOptProperty<List<RdTargetFrameworkId>> get() = _targetFrameworkIds

  init {
    // Adding the property as a bindable child makes it bind along with this object; a property
    // left out of bindableChildren would never sync.
    bindableChildren.add("targetFrameworkIds" to _targetFrameworkIds)
  }

  override fun deepClone() = RdProjectTargetFrameworks(_targetFrameworkIds.deepClone())

  companion object : ISerializer<RdProjectTargetFrameworks> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectTargetFrameworks {
      val id = RdId.read(buffer)
      // This mirrors write: the RdId comes off the buffer first, then the property, and withId
      // gives the rebuilt object the sender's id.
      return RdProjectTargetFrameworks(RdOptionalProperty.read(ctx, buffer, RdTargetFrameworkId.list())).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectTargetFrameworks) {
      value.rdid.write(buffer)
      RdOptionalProperty.write(ctx, buffer, value._targetFrameworkIds)
    }
  }
}
