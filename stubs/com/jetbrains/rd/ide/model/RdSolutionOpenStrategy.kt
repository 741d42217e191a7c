// Stand-in for the host's protocol models of how a solution is opened: open the described solution.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import kotlin.reflect.KClass

abstract class RdSolutionOpenStrategy(val description: RdSolutionDescription) : RdBindableBase() {
  init {
    bindableChildren.add("description" to description)
  }

  abstract override fun deepClone(): RdSolutionOpenStrategy

  /** Both sides of this stand-in know every kind, so an unknown one is an error. */
  companion object : IAbstractDeclaration<RdSolutionOpenStrategy> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdSolutionOpenStrategy =
      throw IllegalStateException("Unknown solution open strategy type $unknownId")
  }
}

/** Opens [description]; [isRc] marks a solution opened for a remote client. */
class RdOpenSolution(description: RdSolutionDescription, val isRc: Boolean = false) : RdSolutionOpenStrategy(description) {
  override fun deepClone() = RdOpenSolution(description.deepClone(), isRc)

  companion object : IMarshaller<RdOpenSolution> {
    private val descriptionSerializer = AbstractPolymorphic(RdSolutionDescription)
    override val _type: KClass<RdOpenSolution> = RdOpenSolution::class
    override val id: RdId get() = RdId.Null.mix("RdOpenSolution")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdOpenSolution {
      val id = RdId.read(buffer)
      return RdOpenSolution(descriptionSerializer.read(ctx, buffer), buffer.readBoolean()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdOpenSolution) {
      value.rdid.write(buffer)
      descriptionSerializer.write(ctx, buffer, value.description)
      buffer.writeBoolean(value.isRc)
    }
  }
}
