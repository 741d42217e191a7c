// Stand-in for the host's protocol model of background tasks: the tasks the backend runs, each with its progress.
package com.jetbrains.ide.model.BackgroundTask

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class BackgroundTasksModel : RdBindableBase() {
  /** The running tasks by id; a task leaves the map when it ends. */
  val tasks: TaskMap = TaskMap()

  override fun deepClone(): BackgroundTasksModel = BackgroundTasksModel()

  class TaskMap : ViewableMap<String, BackgroundTaskModel>()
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
