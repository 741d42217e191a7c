/*
 * Holds the backend's sync status in a second rd extension of Solution: a boolean property for the
 * whole solution and a map from project model id to RdProjectStatus. Both members use framework
 * marshallers, so the companion has nothing to register. Callers reach the single instance through
 * the Solution.projectModelViewStatuses extension property.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print

/** How far the backend has got with a project. */
enum class RdProjectStatus {
  /**
   * Sent by ordinal through FrameworkMarshallers.enum, so reordering these constants changes what
   * each value means on the wire.
   */
  Loading,
  Ready
}

/**
 * The sync state of the backend's project model: whether the solution is in sync with its files, and the
 * status of each project by its project model id.
 */
class ProjectModelViewStatuses private constructor(
  private val _solutionSyncStatus: RdProperty<Boolean>,
  private val _projectStatuses: RdMap<Int, RdProjectStatus>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /**
     * Left empty because neither member is polymorphic: the Bool, Int and enum marshallers are
     * given directly to the constructor below.
     */
    override fun registerSerializersCore(serializers: ISerializers) {
    }

    @JvmStatic
    fun create(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, solution: Solution): ProjectModelViewStatuses = ProjectModelViewStatuses()

    const val serializationHash = 2803715129651226521L
  }
  override val serializersOwner: ISerializersOwner get() = ProjectModelViewStatuses
  override val serializationHash: Long get() = ProjectModelViewStatuses.serializationHash

  val solutionSyncStatus: RdProperty<Boolean> get() = _solutionSyncStatus
  val projectStatuses: RdMap<Int, RdProjectStatus> get() = _projectStatuses

  /**
   * These names label the members when the extension binds.
   */
  init {
    bindableChildren.add("solutionSyncStatus" to _solutionSyncStatus)
    bindableChildren.add("projectStatuses" to _projectStatuses)
  }

  /**
   * solutionSyncStatus starts as true until a value arrives, and projectStatuses starts empty, so
   * a project id that is missing has no status yet.
   */
  internal constructor() : this(
    RdProperty(true, FrameworkMarshallers.Bool),
    RdMap(FrameworkMarshallers.Int, FrameworkMarshallers.enum<RdProjectStatus>())
  )

  override fun print(printer: PrettyPrinter) {
    printer.println("ProjectModelViewStatuses (")
    printer.indent {
      print("solutionSyncStatus = "); _solutionSyncStatus.print(printer); println()
      print("projectStatuses = "); _projectStatuses.print(printer); println()
    }
    printer.print(")")
  }

  /**
   * Each member is copied with deepClonePolymorphic, so the clone and the original do not share a
   * property or a map.
   */
  override fun deepClone(): ProjectModelViewStatuses = ProjectModelViewStatuses(
    _solutionSyncStatus.deepClonePolymorphic(),
    _projectStatuses.deepClonePolymorphic()
  )
}

val Solution.projectModelViewStatuses get() = getOrCreateExtension(ProjectModelViewStatuses::class) { ProjectModelViewStatuses() }
