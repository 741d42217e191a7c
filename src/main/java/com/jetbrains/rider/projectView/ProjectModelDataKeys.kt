package com.jetbrains.rider.projectView

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/** Data keys of the project model views: the entities selected in a view. */
object ProjectModelDataKeys {
  @JvmField
  val PROJECT_MODEL_ENTITY_ARRAY: DataKey<Array<ProjectModelEntity>> = DataKey.create("rider.projectModelEntityArray")
}
