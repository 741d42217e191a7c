// Stand-in for the RPC platform layer's root serializers owner: the front end's protocol starts with the
// framework's own serializers; each model registers its types when it binds.
package com.jetbrains.rd.protocol

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner

object IdeRootMarshallersProvider : ISerializersOwner {
  override fun registerSerializersCore(serializers: ISerializers) {}
}
