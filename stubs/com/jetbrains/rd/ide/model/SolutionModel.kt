// Stand-in for the host's protocol model of the open solutions: the front end puts a solution, the backend loads it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** The solutions by the id the front end gives them; each one is bound while it is in the map. */
class SolutionModel private constructor(private val _solutions: RdMap<Int, Solution>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdOpenSolution)
      serializers.register(RdExistingSolution)
      serializers.register(RdVirtualSolution)
      serializers.register(RdTemporarySolution)
      serializers.register(RdCLionSolution)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): SolutionModel = SolutionModel()

    const val serializationHash = 1823645127741128402L
  }

  override val serializersOwner: ISerializersOwner get() = SolutionModel
  override val serializationHash: Long get() = SolutionModel.serializationHash

  val solutions: IMutableViewableMap<Int, Solution> get() = _solutions

  init {
    bindableChildren.add("solutions" to _solutions)
  }

  private constructor() : this(RdMap(FrameworkMarshallers.Int, Solution))

  override fun deepClone() = SolutionModel(_solutions.deepClone())
}

val IProtocol.solutionModel: SolutionModel
  get() = getOrCreateExtension(SolutionModel::class) { SolutionModel.create(lifetime, this) }
