package com.jetbrains.rider.ea

/** What the error-report service's configuration says: where to send reports, or why none can be sent now. */
sealed class EndpointStatus {
  data class Ready(val url: String) : EndpointStatus()

  data class MaintenanceOrError(val exception: Throwable) : EndpointStatus()
}
