// Stand-in for the host's protocol model of a UI component's id, known on both sides; each kind of component has its own subclass.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx

abstract class ComponentId {
  companion object : IAbstractDeclaration<ComponentId> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): ComponentId =
      throw IllegalStateException("Unknown component id type $unknownId")
  }
}
