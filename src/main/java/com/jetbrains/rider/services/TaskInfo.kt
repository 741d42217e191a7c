package com.jetbrains.rider.services

/** The last known state of a backend task's progress, copied onto its indicator on every refresh. */
data class TaskInfo(
  var header: String? = null,
  var description: String? = null,
  var progress: Double = 0.0,
  var isIndeterminate: Boolean = true
)
