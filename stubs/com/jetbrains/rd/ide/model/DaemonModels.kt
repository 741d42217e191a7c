// Stand-in for the host's protocol model of the backend daemon of a document's markup: the state its analysis is in.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty

enum class BackendDaemonStateEnum {
  HIDDEN, SUSPENDED, INVALIDATED, IN_PROGRESS_LOCAL, IN_PROGRESS_GLOBAL, UNSUPPORTED, DISABLED, UP_TO_DATE
}

class RdDaemonModel : com.jetbrains.rd.framework.base.RdBindableBase() {
  private val _state = com.jetbrains.rd.framework.impl.RdProperty(BackendDaemonStateEnum.INVALIDATED, com.jetbrains.rd.framework.FrameworkMarshallers.enum())
  val state: IProperty<BackendDaemonStateEnum> get() = _state

  init {
    bindableChildren.add("state" to _state)
  }

  override fun deepClone() = RdDaemonModel()
}

/** Which markup of a document: that of the project with [projectId] (null for none). */
data class RdMarkupKey(val projectId: RdProjectId?)
