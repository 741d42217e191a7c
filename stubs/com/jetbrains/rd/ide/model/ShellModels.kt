// Stand-in for the host's shell and editor-config protocol models, named by the models a protocol listens to; no
// member of theirs is used here.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase

class ShellModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = ShellModel
  override val serializationHash: Long get() = 1917465937306516931L
  override fun deepClone() = ShellModel()
}

class EditorConfigModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = EditorConfigModel
  override val serializationHash: Long get() = -5339158245063474127L
  override fun deepClone() = EditorConfigModel()
}
