// Stand-in for the host's protocol model of a data context: the values of an action's context the backend can use,
// each by its data key's name.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable

data class RdDataContextEntry(val key: String, val value: String?) {
  companion object : IMarshaller<RdDataContextEntry> by FrameworkMarshallers.create(RdDataContextEntry::class,
    { b -> RdDataContextEntry(b.readString(), b.readNullable { b.readString() }) },
    { b, v -> b.writeString(v.key); b.writeNullable(v.value) { b.writeString(it) } })
}
