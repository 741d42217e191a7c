package com.jetbrains.rider.editors

import com.jetbrains.rd.util.reactive.Property

/** What the front end knows of one backend: whether a synchronous sync from it is running. */
class StateForBackend {
  val syncFromBackendInProgress = Property(false)
}
