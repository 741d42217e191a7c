// Stand-in for the host platform's client types and kinds: who a client session serves.
package com.intellij.openapi.client

enum class ClientType {
  LOCAL, FRONTEND, CONTROLLER, GUEST, OWNER;

  val isLocal: Boolean get() = this == LOCAL || this == FRONTEND
}

enum class ClientKind {
  LOCAL, FRONTEND, CONTROLLER, GUEST, OWNER, REMOTE, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    ALL -> true
    REMOTE -> type == ClientType.CONTROLLER || type == ClientType.GUEST
    LOCAL -> type.isLocal
    FRONTEND -> type == ClientType.FRONTEND
    CONTROLLER -> type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    OWNER -> type == ClientType.OWNER
  }
}
