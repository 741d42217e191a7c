// Stand-in for the host client's recovering strategy: how a session brings the backend's documents and editors back
// in line with the front end's after a request failed (a session service).
package com.jetbrains.rdclient.requests.recovering

interface RecoveringStrategy {
  suspend fun recover()
}
