// Stand-in for the host's protocol model of the backend daemon of a document's markup: the state its analysis is in.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

enum class BackendDaemonStateEnum {
  HIDDEN, SUSPENDED, INVALIDATED, IN_PROGRESS_LOCAL, IN_PROGRESS_GLOBAL, UNSUPPORTED, DISABLED, UP_TO_DATE
}

class RdDaemonModel {
  val state: IProperty<BackendDaemonStateEnum> = Property(BackendDaemonStateEnum.INVALIDATED)
}

/** Which markup of a document: that of the project with [projectId] (null for none). */
data class RdMarkupKey(val projectId: RdProjectId?)
