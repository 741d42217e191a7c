// Stand-in for the host's protocol model of background tasks: the tasks the backend runs, each with its progress.
package com.jetbrains.ide.model.BackgroundTask

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class BackgroundTasksModel : RdExtBase() {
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
  val tasks: TaskMap = TaskMap()

  override fun deepClone(): BackgroundTasksModel = BackgroundTasksModel()

  class TaskMap : ViewableMap<Int, BackgroundTaskModel>()
}

class BackgroundTaskModel(val title: String, val isCancelable: Boolean) : RdBindableBase() {
  val header: IProperty<String?> = Property(null)
  val description: IProperty<String?> = Property(null)
  val progress: IProperty<Double?> = Property(null)
  val isIndeterminate: IProperty<Boolean?> = Property(null)
  /** Set by the front end when the user cancels the task. */
  val isCancelled: IProperty<Boolean> = Property(false)

  override fun deepClone(): BackgroundTaskModel = BackgroundTaskModel(title, isCancelable)
}
