package com.jetbrains.rider.inspections.suppression

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rider.model.inspections.RdIdeaInspectionBackendSuppressionDataConstant

object IdeaInspectionBackendSuppressionDataKeys {
  /** The warning a "disable on the backend" fix asks the backend to suppress. */
  @JvmField
  val DISABLE_INSPECTION_DATA: DataKey<RdIdeaInspectionBackendSuppressionDataConstant> = DataKey.create("DisableInspectionOnBackendData")
}
