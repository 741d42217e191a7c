// Stand-in for the RPC platform layer's constants: the context key that carries the client id of a call.
package com.jetbrains.rd.platform

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.RdContext

object RdConstants {
  val clientIdContext: RdContext<String> = RdContext("ClientId", true, FrameworkMarshallers.String)
}
