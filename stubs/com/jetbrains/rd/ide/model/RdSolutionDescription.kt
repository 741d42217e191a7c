// Stand-in for the host's protocol models that describe a solution to open: a solution file, a set of projects, a folder.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

abstract class RdSolutionDescription : RdBindableBase() {
  abstract override fun deepClone(): RdSolutionDescription

  /** Both sides of this stand-in know every kind, so an unknown one is an error. */
  companion object : IAbstractDeclaration<RdSolutionDescription> {
    /**
     * This stub throws on an unknown kind, while abstract models generated by the rd framework
     * read it into an unknown-kind instance that keeps its id and bytes.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdSolutionDescription =
      throw IllegalStateException("Unknown solution description type $unknownId")
  }
}

/** A solution file named [solutionFileName] in [solutionDirectory]. */
class RdExistingSolution private constructor(
  val solutionDirectory: String,
  private val _solutionFileName: RdOptionalProperty<String>,
  private val _solutionDisplayName: RdOptionalProperty<String>
) : RdSolutionDescription() {
  constructor(solutionDirectory: String) :
    this(solutionDirectory, RdOptionalProperty(FrameworkMarshallers.String), RdOptionalProperty(FrameworkMarshallers.String))

  val solutionFileName: IOptProperty<String> get() = _solutionFileName
  val solutionDisplayName: IOptProperty<String> get() = _solutionDisplayName

  init {
    bindableChildren.add("solutionFileName" to _solutionFileName)
    bindableChildren.add("solutionDisplayName" to _solutionDisplayName)
  }

  override fun deepClone() = RdExistingSolution(solutionDirectory, _solutionFileName.deepClone(), _solutionDisplayName.deepClone())

  companion object : IMarshaller<RdExistingSolution> {
    override val _type: KClass<RdExistingSolution> = RdExistingSolution::class
    override val id: RdId get() = RdId.Null.mix("RdExistingSolution")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdExistingSolution {
      val id = RdId.read(buffer)
      val directory = buffer.readString()
      val fileName = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String)
      val displayName = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String)
      return RdExistingSolution(directory, fileName, displayName).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdExistingSolution) {
      value.rdid.write(buffer)
      buffer.writeString(value.solutionDirectory)
      RdOptionalProperty.write(ctx, buffer, value._solutionFileName)
      RdOptionalProperty.write(ctx, buffer, value._solutionDisplayName)
    }
  }
}

/** The projects [projectFilePaths] in [solutionDirectory], with no solution file; no projects means the folder itself. */
class RdVirtualSolution(val solutionName: String, val solutionDirectory: String, val projectFilePaths: List<String>) : RdSolutionDescription() {
  override fun deepClone() = RdVirtualSolution(solutionName, solutionDirectory, projectFilePaths)

  companion object : IMarshaller<RdVirtualSolution> {
    override val _type: KClass<RdVirtualSolution> = RdVirtualSolution::class
    override val id: RdId get() = RdId.Null.mix("RdVirtualSolution")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdVirtualSolution {
      val id = RdId.read(buffer)
      return RdVirtualSolution(buffer.readString(), buffer.readString(), buffer.readList { buffer.readString() }).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdVirtualSolution) {
      value.rdid.write(buffer)
      buffer.writeString(value.solutionName)
      buffer.writeString(value.solutionDirectory)
      buffer.writeList(value.projectFilePaths) { buffer.writeString(it) }
    }
  }
}

/** A solution made in the temporary folder [solutionTempDirectory]. */
class RdTemporarySolution(val solutionTempDirectory: String) : RdSolutionDescription() {
  override fun deepClone() = RdTemporarySolution(solutionTempDirectory)

  companion object : IMarshaller<RdTemporarySolution> {
    override val _type: KClass<RdTemporarySolution> = RdTemporarySolution::class
    override val id: RdId get() = RdId.Null.mix("RdTemporarySolution")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTemporarySolution {
      val id = RdId.read(buffer)
      return RdTemporarySolution(buffer.readString()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTemporarySolution) {
      value.rdid.write(buffer)
      buffer.writeString(value.solutionTempDirectory)
    }
  }
}

/** A C++ project tree under [rootDirectory]. */
class RdCLionSolution(val rootDirectory: String) : RdSolutionDescription() {
  override fun deepClone() = RdCLionSolution(rootDirectory)

  companion object : IMarshaller<RdCLionSolution> {
    override val _type: KClass<RdCLionSolution> = RdCLionSolution::class
    override val id: RdId get() = RdId.Null.mix("RdCLionSolution")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCLionSolution {
      val id = RdId.read(buffer)
      return RdCLionSolution(buffer.readString()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCLionSolution) {
      value.rdid.write(buffer)
      buffer.writeString(value.rootDirectory)
    }
  }
}

/** A project shared with this client in a joint session, at [projectPath] on the host's machine. */
class RdCodeWithMeProject(val projectPath: String) : RdSolutionDescription() {
  override fun deepClone() = RdCodeWithMeProject(projectPath)

  companion object : IMarshaller<RdCodeWithMeProject> {
    override val _type: KClass<RdCodeWithMeProject> = RdCodeWithMeProject::class
    override val id: RdId get() = RdId.Null.mix("RdCodeWithMeProject")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCodeWithMeProject {
      val id = RdId.read(buffer)
      return RdCodeWithMeProject(buffer.readString()).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCodeWithMeProject) {
      value.rdid.write(buffer)
      buffer.writeString(value.projectPath)
    }
  }
}
