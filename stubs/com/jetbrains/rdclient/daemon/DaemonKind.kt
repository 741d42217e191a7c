// Stand-in for the host client's kinds of daemons: the backend's analysis, the front end's, or both.
package com.jetbrains.rdclient.daemon

enum class DaemonKind { Backend, Frontend, Both }
