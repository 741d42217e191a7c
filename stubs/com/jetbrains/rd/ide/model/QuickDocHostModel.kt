// Stand-in for the host's protocol model of quick documentation: the documentation sessions the backend has open, by id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** A documentation session of the backend: the text it shows. */
data class QuickDocSession(val text: String) {
  companion object : IMarshaller<QuickDocSession> by FrameworkMarshallers.create(QuickDocSession::class,
    { b -> QuickDocSession(b.readString()) }, { b, v -> b.writeString(v.text) })
}

class QuickDocHostModel private constructor(private val _quickDocSessions: RdMap<Int, QuickDocSession>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(QuickDocSession)
    }
  }

  override val serializersOwner: ISerializersOwner get() = QuickDocHostModel
  override val serializationHash: Long get() = 6601377915011232741L

  val quickDocSessions: IMutableViewableMap<Int, QuickDocSession> get() = _quickDocSessions

  init {
    bindableChildren.add("quickDocSessions" to _quickDocSessions)
  }

  internal constructor() : this(RdMap(FrameworkMarshallers.Int, QuickDocSession))

  override fun deepClone() = QuickDocHostModel()
}

val Solution.quickDocHostModel: QuickDocHostModel
  get() = getOrCreateExtension(QuickDocHostModel::class) { QuickDocHostModel() }
