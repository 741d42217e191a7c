// Stand-in for the host's protocol model of one solution: what to open, and the signal that closes it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.ISignal

/** Goes as its id, the project id and the open strategy; the other side's children get ids from it. */
class Solution private constructor(
  val projectId: RdProjectId?,
  val solutionOpenStrategy: RdSolutionOpenStrategy,
  private val _close: RdSignal<RdSolutionCloseOptions>
) : RdBindableBase() {
  constructor(projectId: RdProjectId?, solutionOpenStrategy: RdSolutionOpenStrategy) :
    this(projectId, solutionOpenStrategy, RdSignal(RdSolutionCloseOptions))

  /** Fired by the front end before it takes the solution out of the model. */
  val close: ISignal<RdSolutionCloseOptions> get() = _close

  init {
    bindableChildren.add("solutionOpenStrategy" to solutionOpenStrategy)
    bindableChildren.add("close" to _close)
  }

  /** Properties of the open solution; made on each side, so they go by id, not in the solution's value. */
  val solutionProperties = SolutionProperties()

  init {
    bindableChildren.add("solutionProperties" to solutionProperties)
  }

  /** How far the backend has got with the solution; made on each side, so it goes by id. */
  val solutionLifecycle = SolutionLifecycleModel()

  init {
    bindableChildren.add("solutionLifecycle" to solutionLifecycle)
  }

  override fun deepClone() = Solution(projectId, solutionOpenStrategy.deepClone())

  companion object : ISerializer<Solution> {
    private val strategySerializer = AbstractPolymorphic(RdSolutionOpenStrategy)

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Solution {
      val id = RdId.read(buffer)
      val projectId = buffer.readNullable { RdProjectId.read(ctx, buffer) }
      return Solution(projectId, strategySerializer.read(ctx, buffer)).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Solution) {
      value.rdid.write(buffer)
      buffer.writeNullable(value.projectId) { RdProjectId.write(ctx, buffer, it) }
      strategySerializer.write(ctx, buffer, value.solutionOpenStrategy)
    }
  }
}
