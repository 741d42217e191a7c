// Stand-in for the RPC framework's text changes: what a text buffer sends between the two sides, and its versions.
package com.jetbrains.rd.rdtext.intrinsics

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum

enum class RdTextChangeKind { Insert, InsertLeftSide, InsertRightSide, Remove, Replace, Reset, PromoteVersion }

/** A change at [startOffset] replacing [old] by [new]; [fullTextLength] is the text's length after it, -1 when unknown. */
data class RdTextChange(val kind: RdTextChangeKind, val startOffset: Int, val old: String, val new: String, val fullTextLength: Int) {
  companion object {
    fun read(buffer: AbstractBuffer) =
      RdTextChange(buffer.readEnum(), buffer.readInt(), buffer.readString(), buffer.readString(), buffer.readInt())

    fun write(buffer: AbstractBuffer, value: RdTextChange) {
      buffer.writeEnum(value.kind)
      buffer.writeInt(value.startOffset)
      buffer.writeString(value.old)
      buffer.writeString(value.new)
      buffer.writeInt(value.fullTextLength)
    }
  }
}

/** How much longer the text is after [change]. */
fun delta(change: RdTextChange): Int = change.new.length - change.old.length

/** The change that undoes this one. */
fun RdTextChange.reverse(): RdTextChange {
  val kind = when (kind) {
    RdTextChangeKind.Insert, RdTextChangeKind.InsertLeftSide, RdTextChangeKind.InsertRightSide -> RdTextChangeKind.Remove
    RdTextChangeKind.Remove -> RdTextChangeKind.Insert
    else -> kind
  }
  return RdTextChange(kind, startOffset, new, old, if (fullTextLength == -1) -1 else fullTextLength - delta(this))
}

/** Checks that a text of [currentLength] is the one this change was made on. */
fun RdTextChange.assertDocumentLength(currentLength: Int) {
  if (kind == RdTextChangeKind.Reset || kind == RdTextChangeKind.PromoteVersion) return
  val expected = fullTextLength - delta(this)
  check(expected == currentLength) { "Expected the document length $expected before $this, but it is $currentLength" }
}

/** Applies this change to [text]. */
fun RdTextChange.applyTo(text: StringBuilder) {
  when (kind) {
    RdTextChangeKind.Reset -> text.setLength(0).also { text.append(new) }
    RdTextChangeKind.PromoteVersion -> {}
    else -> text.replace(startOffset, startOffset + old.length, new)
  }
}

/** A buffer's version: how many changes the master side and the slave side have made. */
data class TextBufferVersion(val master: Int, val slave: Int) : Comparable<TextBufferVersion> {
  fun incrementMaster() = TextBufferVersion(master + 1, slave)
  fun incrementSlave() = TextBufferVersion(master, slave + 1)

  override fun compareTo(other: TextBufferVersion): Int =
    if (master != other.master) master.compareTo(other.master) else slave.compareTo(other.slave)

  companion object {
    val INIT_VERSION = TextBufferVersion(-1, -1)

    fun read(buffer: AbstractBuffer) = TextBufferVersion(buffer.readInt(), buffer.readInt())
    fun write(buffer: AbstractBuffer, value: TextBufferVersion) {
      buffer.writeInt(value.master)
      buffer.writeInt(value.slave)
    }
  }
}
