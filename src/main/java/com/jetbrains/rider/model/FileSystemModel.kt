/*
 * Defines the file-system channel between front end and backend as an rd extension of a solution,
 * plus the data types that travel over it. FileSystemModel holds eleven constructor-given members
 * and the fileSystemTrackerReady property, and registers each under a fixed name in
 * bindableChildren so they bind with the extension. The solution's instance is created on demand
 * through the fileSystemModel property. Each data class has a companion marshaller whose read
 * takes fields in the exact order its write emits them, with an id mixed from a name string.
 * RdSyncRequest travels with its entity id, and a missing request is sent as a null value.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/** The kinds of file changes sent to the backend. */
enum class RdDeltaType {
  /**
   * RdDelta sends this enum through writeEnum and readEnum, so the constants' order is part of
   * what the peer reads.
   */
  Created,
  Deleted,
  Changed
}

/**
 * The file system as the backend and the front end share it: the backend asks for file operations
 * (calls), tells which folders it watches ([watchRoots], by path) and asks for a sync ([syncRequest]);
 * the front end sends the file changes it sees ([change]).
 */
class FileSystemModel private constructor(
  private val _createDirectory: RdCall<String, RdOperationResult>,
  private val _createFile: RdCall<String, RdOperationResult>,
  private val _delete: RdCall<RdDeleteRequest, RdOperationResult>,
  private val _move: RdCall<RdFromTo, RdOperationResult>,
  private val _copy: RdCall<RdFromTo, RdOperationResult>,
  private val _refreshFiles: RdCall<FilesToSave, Boolean>,
  private val _refreshPaths: RdCall<RdFsRefreshRequest, Unit>,
  private val _attachFile: RdCall<String, Unit>,
  private val _watchRoots: RdMap<String, RdWatchRootInfo>,
  private val _syncRequest: RdProperty<RdSyncRequest?>,
  private val _change: RdSignal<RdDeltaBatch>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /**
     * Registers nothing: every type used here is given its marshaller directly where its call,
     * map, property or signal is built.
     */
    override fun registerSerializersCore(serializers: ISerializers) {
    }

    /**
     * Returns a new model from the internal constructor, separate from the instance the
     * fileSystemModel property attaches to the solution.
     */
    @JvmStatic
    fun create(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, solution: Solution): FileSystemModel = FileSystemModel()

    const val serializationHash = 1466343017224452309L
  }
  override val serializersOwner: ISerializersOwner get() = FileSystemModel
  override val serializationHash: Long get() = FileSystemModel.serializationHash

  val createDirectory: RdCall<String, RdOperationResult> get() = _createDirectory
  val createFile: RdCall<String, RdOperationResult> get() = _createFile
  val delete: RdCall<RdDeleteRequest, RdOperationResult> get() = _delete
  val move: RdCall<RdFromTo, RdOperationResult> get() = _move
  val copy: RdCall<RdFromTo, RdOperationResult> get() = _copy
  val refreshFiles: RdCall<FilesToSave, Boolean> get() = _refreshFiles
  val refreshPaths: RdCall<RdFsRefreshRequest, Unit> get() = _refreshPaths
  val attachFile: RdCall<String, Unit> get() = _attachFile
  /**
   * Keyed by path; each value says whether that root is watched recursively and whether it is a
   * directory.
   */
  val watchRoots: RdMap<String, RdWatchRootInfo> get() = _watchRoots
  /**
   * Null while no sync is pending; a non-null request brings its own ready signal.
   */
  val syncRequest: RdProperty<RdSyncRequest?> get() = _syncRequest
  /**
   * Each fire carries one batch; the marshaller accepts an empty list of deltas.
   */
  val change: RdSignal<RdDeltaBatch> get() = _change

  init {
    // Each member binds under the name string given here, so renaming one changes how it is
    // identified on the wire.
    bindableChildren.add("createDirectory" to _createDirectory)
    bindableChildren.add("createFile" to _createFile)
    bindableChildren.add("delete" to _delete)
    bindableChildren.add("move" to _move)
    bindableChildren.add("copy" to _copy)
    bindableChildren.add("refreshFiles" to _refreshFiles)
    bindableChildren.add("refreshPaths" to _refreshPaths)
    bindableChildren.add("attachFile" to _attachFile)
    bindableChildren.add("watchRoots" to _watchRoots)
    bindableChildren.add("syncRequest" to _syncRequest)
    bindableChildren.add("change" to _change)
  }

  /**
   * Builds each member with the marshallers for its argument and result types; syncRequest starts
   * as null and uses RdSyncRequest's nullable serializer.
   */
  internal constructor() : this(
    RdCall(FrameworkMarshallers.String, RdOperationResult),
    RdCall(FrameworkMarshallers.String, RdOperationResult),
    RdCall(RdDeleteRequest, RdOperationResult),
    RdCall(RdFromTo, RdOperationResult),
    RdCall(RdFromTo, RdOperationResult),
    RdCall(FilesToSave, FrameworkMarshallers.Bool),
    RdCall(RdFsRefreshRequest, FrameworkMarshallers.Void),
    RdCall(FrameworkMarshallers.String, FrameworkMarshallers.Void),
    RdMap(FrameworkMarshallers.String, RdWatchRootInfo),
    RdProperty<RdSyncRequest?>(null, RdSyncRequest.nullableMarshaller),
    RdSignal(RdDeltaBatch)
  )

  /**
   * Prints only the two members that hold state, watchRoots and syncRequest; the calls and the
   * signal are left out.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("FileSystemModel (")
    printer.indent {
      print("watchRoots = "); _watchRoots.print(printer); println()
      print("syncRequest = "); _syncRequest.print(printer); println()
    }
    printer.print(")")
  }

  /**
   * Clones the eleven constructor members with deepClonePolymorphic, then copies
   * fileSystemTrackerReady's current value with set, because that property is created in the class
   * body and not passed to the constructor.
   */
  override fun deepClone(): FileSystemModel = FileSystemModel(
    _createDirectory.deepClonePolymorphic(),
    _createFile.deepClonePolymorphic(),
    _delete.deepClonePolymorphic(),
    _move.deepClonePolymorphic(),
    _copy.deepClonePolymorphic(),
    _refreshFiles.deepClonePolymorphic(),
    _refreshPaths.deepClonePolymorphic(),
    _attachFile.deepClonePolymorphic(),
    _watchRoots.deepClonePolymorphic(),
    _syncRequest.deepClonePolymorphic(),
    _change.deepClonePolymorphic()
  ).also { it._fileSystemTrackerReady.set(_fileSystemTrackerReady.value) }

  /**
   * Initialized in textual order after the first init block and before the second, which registers
   * it; it starts false.
   */
  private val _fileSystemTrackerReady = RdProperty(false, FrameworkMarshallers.Bool)
  /** The backend watches the file system of the solution (its watch roots are set). */
  val fileSystemTrackerReady: RdProperty<Boolean> get() = _fileSystemTrackerReady

  /**
   * Runs after the first init block, so fileSystemTrackerReady is the last child added.
   */
  init {
    bindableChildren.add("fileSystemTrackerReady" to _fileSystemTrackerReady)
  }
}

/**
 * Creates the model on first access for a solution and returns that same instance on later
 * accesses.
 */
val Solution.fileSystemModel get() = getOrCreateExtension(FileSystemModel::class) { FileSystemModel() }

/**
 * A request of the backend to sync the file system: the front end fires [ready] once the watch roots
 * are in place. Sent with its entity id, so the received copy's signal is the sender's.
 */
class RdSyncRequest(val id: Int) : RdBindableBase() {
  /**
   * One ready signal per request, added as a child so that it binds under the request's own id.
   */
  val ready: RdSignal<Unit> = RdSignal(FrameworkMarshallers.Void)

  init {
    bindableChildren.add("ready" to ready)
  }

  /**
   * The clone keeps id and gets a fresh ready signal; no rdid is set on it here.
   */
  override fun deepClone(): RdSyncRequest = RdSyncRequest(id)

  companion object {
    val nullableMarshaller: com.jetbrains.rd.framework.ISerializer<RdSyncRequest?> = object : com.jetbrains.rd.framework.ISerializer<RdSyncRequest?> {
      // Mirrors write: the rdid comes before the int id, and withId attaches it to the new
      // request; readNullable yields null when the writer sent no value.
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSyncRequest? = buffer.readNullable { val rdid = RdId.read(buffer); RdSyncRequest(buffer.readInt()).withId(rdid) }
      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSyncRequest?) = buffer.writeNullable(value) { it.rdid.write(buffer); buffer.writeInt(it.id) }
    }
  }
}

/** The outcome of a file operation: done, or failed with a message. */
data class RdOperationResult(
  val success: Boolean,
  val message: String?
) {
  companion object : IMarshaller<RdOperationResult> {
    override val _type: KClass<RdOperationResult> = RdOperationResult::class
    /**
     * The id is mixed from this literal string, not from _type, so both sides must use the same
     * string.
     */
    override val id: RdId get() = RdId.Null.mix("RdOperationResult")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdOperationResult {
      val success = buffer.readBoolean()
      // A null message is sent as an absent value, so a missing message stays distinct from an
      // empty one.
      val message = buffer.readNullable { buffer.readString() }
      return RdOperationResult(success, message)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdOperationResult) {
      buffer.writeBoolean(value.success)
      buffer.writeNullable(value.message) { buffer.writeString(it) }
    }
  }
}

/** A copy or move of the file or folder at [from] to [to]. */
data class RdFromTo(
  val from: String,
  val to: String,
  val overwrite: Boolean
) {
  companion object : IMarshaller<RdFromTo> {
    override val _type: KClass<RdFromTo> = RdFromTo::class
    override val id: RdId get() = RdId.Null.mix("RdFromTo")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdFromTo {
      val from = buffer.readString()
      val to = buffer.readString()
      // overwrite comes last on the wire, after both paths, matching write.
      val overwrite = buffer.readBoolean()
      return RdFromTo(from, to, overwrite)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFromTo) {
      buffer.writeString(value.from)
      buffer.writeString(value.to)
      buffer.writeBoolean(value.overwrite)
    }
  }
}

/** Deletes the file or folder at [fullPath]. */
data class RdDeleteRequest(
  val fullPath: String,
  val disableUndo: Boolean
) {
  companion object : IMarshaller<RdDeleteRequest> {
    override val _type: KClass<RdDeleteRequest> = RdDeleteRequest::class
    override val id: RdId get() = RdId.Null.mix("RdDeleteRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDeleteRequest {
      val fullPath = buffer.readString()
      // Read after the path, in the same order write uses.
      val disableUndo = buffer.readBoolean()
      return RdDeleteRequest(fullPath, disableUndo)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDeleteRequest) {
      buffer.writeString(value.fullPath)
      buffer.writeBoolean(value.disableUndo)
    }
  }
}

/** A file to write with its whole text. */
data class RdFileToSave(
  val path: String,
  val fullText: String
) {
  companion object : IMarshaller<RdFileToSave> {
    override val _type: KClass<RdFileToSave> = RdFileToSave::class
    override val id: RdId get() = RdId.Null.mix("RdFileToSave")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdFileToSave {
      val path = buffer.readString()
      // Both fields are strings, so only their order tells path from text; read and write must
      // keep path first.
      val fullText = buffer.readString()
      return RdFileToSave(path, fullText)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFileToSave) {
      buffer.writeString(value.path)
      buffer.writeString(value.fullText)
    }
  }
}

/** Files the backend wants written. */
data class FilesToSave(
  val files: List<RdFileToSave>
) {
  companion object : IMarshaller<FilesToSave> {
    override val _type: KClass<FilesToSave> = FilesToSave::class
    override val id: RdId get() = RdId.Null.mix("FilesToSave")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): FilesToSave {
      // Each element is read with RdFileToSave's own marshaller; an empty list reads back as no
      // files.
      val files = buffer.readList { RdFileToSave.read(ctx, buffer) }
      return FilesToSave(files)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FilesToSave) {
      buffer.writeList(value.files) { v -> RdFileToSave.write(ctx, buffer, v) }
    }
  }
}

/** Paths the front end is to look up on disk again. */
data class RdFsRefreshRequest(
  val paths: List<String>,
  val async: Boolean
) {
  companion object : IMarshaller<RdFsRefreshRequest> {
    override val _type: KClass<RdFsRefreshRequest> = RdFsRefreshRequest::class
    override val id: RdId get() = RdId.Null.mix("RdFsRefreshRequest")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdFsRefreshRequest {
      // The paths list comes before the async flag on the wire.
      val paths = buffer.readList { buffer.readString() }
      val async = buffer.readBoolean()
      return RdFsRefreshRequest(paths, async)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFsRefreshRequest) {
      buffer.writeList(value.paths) { v -> buffer.writeString(v) }
      buffer.writeBoolean(value.async)
    }
  }
}

/** How a watch root is watched: everything below it or its own children only. */
data class RdWatchRootInfo(
  val isRecursive: Boolean,
  val isDirectory: Boolean
) {
  companion object : IMarshaller<RdWatchRootInfo> {
    override val _type: KClass<RdWatchRootInfo> = RdWatchRootInfo::class
    override val id: RdId get() = RdId.Null.mix("RdWatchRootInfo")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdWatchRootInfo {
      val isRecursive = buffer.readBoolean()
      // The two booleans are positional; changing the order on one side alone would swap the
      // recursion and directory flags.
      val isDirectory = buffer.readBoolean()
      return RdWatchRootInfo(isRecursive, isDirectory)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdWatchRootInfo) {
      buffer.writeBoolean(value.isRecursive)
      buffer.writeBoolean(value.isDirectory)
    }
  }
}

/** A change of one file. */
data class RdDelta(
  val path: String,
  val type: RdDeltaType
) {
  companion object : IMarshaller<RdDelta> {
    override val _type: KClass<RdDelta> = RdDelta::class
    override val id: RdId get() = RdId.Null.mix("RdDelta")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDelta {
      val path = buffer.readString()
      // The type follows the path and is read by position in RdDeltaType.
      val type = buffer.readEnum<RdDeltaType>()
      return RdDelta(path, type)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDelta) {
      buffer.writeString(value.path)
      buffer.writeEnum(value.type)
    }
  }
}

/** The file changes of one refresh. */
data class RdDeltaBatch(
  val deltas: List<RdDelta>
) {
  companion object : IMarshaller<RdDeltaBatch> {
    override val _type: KClass<RdDeltaBatch> = RdDeltaBatch::class
    override val id: RdId get() = RdId.Null.mix("RdDeltaBatch")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDeltaBatch {
      // Deltas are read one by one with RdDelta's marshaller, keeping the order in which they were
      // written.
      val deltas = buffer.readList { RdDelta.read(ctx, buffer) }
      return RdDeltaBatch(deltas)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDeltaBatch) {
      buffer.writeList(value.deltas) { v -> RdDelta.write(ctx, buffer, v) }
    }
  }
}
