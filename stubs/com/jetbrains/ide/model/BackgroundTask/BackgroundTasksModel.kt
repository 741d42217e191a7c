// Stand-in for the host's protocol model of background tasks: the tasks the backend runs, each with its progress.
package com.jetbrains.ide.model.BackgroundTask

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty

class BackgroundTasksModel private constructor(private val _tasks: RdMap<Int, BackgroundTaskModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    /** Made on the solution as its protocol extension listeners are told of it. */
    @JvmStatic
    fun create(lifetime: Lifetime, solution: Solution): BackgroundTasksModel = BackgroundTasksModel()

    const val serializationHash = 3316745125573520261L
  }

  override val serializersOwner: ISerializersOwner get() = BackgroundTasksModel
  override val serializationHash: Long get() = BackgroundTasksModel.serializationHash

  /** The running tasks by id; a task leaves the map when it ends. */
  val tasks: IMutableViewableMap<Int, BackgroundTaskModel> get() = _tasks

  init {
    bindableChildren.add("tasks" to _tasks)
  }

  internal constructor() : this(RdMap(FrameworkMarshallers.Int, BackgroundTaskModel))

  /**
   * Gives an empty model with a new task map, so the clone holds none of this model's tasks. An
   * rd-generated deepClone instead clones each child, map entries included.
   */
  override fun deepClone(): BackgroundTasksModel = BackgroundTasksModel()
}

val Solution.backgroundTasksModel: BackgroundTasksModel get() = getOrCreateExtension(BackgroundTasksModel::class) { BackgroundTasksModel() }

class BackgroundTaskModel private constructor(
  val title: String,
  val isCancelable: Boolean,
  private val _header: RdProperty<String?>,
  private val _description: RdProperty<String?>,
  private val _progress: RdProperty<Double?>,
  private val _isIndeterminate: RdProperty<Boolean?>,
  private val _isCancelled: RdProperty<Boolean>
) : RdBindableBase() {
  constructor(title: String, isCancelable: Boolean) : this(title, isCancelable,
    RdProperty(null, nullable(FrameworkMarshallers.String)), RdProperty(null, nullable(FrameworkMarshallers.String)),
    RdProperty(null, nullable(FrameworkMarshallers.Double)), RdProperty(null, nullable(FrameworkMarshallers.Bool)),
    RdProperty(false, FrameworkMarshallers.Bool))

  val header: IProperty<String?> get() = _header
  val description: IProperty<String?> get() = _description
  val progress: IProperty<Double?> get() = _progress
  val isIndeterminate: IProperty<Boolean?> get() = _isIndeterminate
  /** Set by the front end when the user cancels the task. */
  val isCancelled: IProperty<Boolean> get() = _isCancelled

  init {
    bindableChildren.add("header" to _header)
    bindableChildren.add("description" to _description)
    bindableChildren.add("progress" to _progress)
    bindableChildren.add("isIndeterminate" to _isIndeterminate)
    bindableChildren.add("isCancelled" to _isCancelled)
  }

  /**
   * The clone keeps the title and cancelability but gets fresh properties. Its header,
   * description, progress and indeterminacy are null and isCancelled is false, whatever this task
   * holds. An rd-generated deepClone copies each property's value.
   */
  override fun deepClone(): BackgroundTaskModel = BackgroundTaskModel(title, isCancelable)

  /** A task in the map goes as its id, title, whether it can be cancelled and its properties with their values. */
  companion object : ISerializer<BackgroundTaskModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BackgroundTaskModel {
      val id = RdId.read(buffer)
      return BackgroundTaskModel(buffer.readString(), buffer.readBoolean(), RdProperty.read(ctx, buffer, nullable(FrameworkMarshallers.String)),
        RdProperty.read(ctx, buffer, nullable(FrameworkMarshallers.String)), RdProperty.read(ctx, buffer, nullable(FrameworkMarshallers.Double)),
        RdProperty.read(ctx, buffer, nullable(FrameworkMarshallers.Bool)), RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool)).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BackgroundTaskModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeBoolean(value.isCancelable)
      listOf(value._header, value._description, value._progress, value._isIndeterminate, value._isCancelled).forEach { RdProperty.write(ctx, buffer, it) }
    }
  }
}
