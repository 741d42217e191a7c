// Stand-in for the host's protocol model of how a solution is closed.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** [force]: close without waiting for the backend's own work on the solution. */
data class RdSolutionCloseOptions(val force: Boolean) : IPrintable {
  companion object : IMarshaller<RdSolutionCloseOptions> {
    override val _type: KClass<RdSolutionCloseOptions> = RdSolutionCloseOptions::class
    override val id: RdId get() = RdId.Null.mix("RdSolutionCloseOptions")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdSolutionCloseOptions(buffer.readBoolean())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSolutionCloseOptions) = buffer.writeBoolean(value.force)
  }
}
