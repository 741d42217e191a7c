// Stand-in for the RPC framework's byte buffers and the read/write helpers the models use.
package com.jetbrains.rd.framework

abstract class AbstractBuffer {
  abstract var position: Int

  abstract fun readByte(): Byte
  abstract fun writeByte(value: Byte)
  abstract fun readInt(): Int
  abstract fun writeInt(value: Int)
  abstract fun readLong(): Long
  abstract fun writeLong(value: Long)
  abstract fun readByteArrayRaw(array: ByteArray)
  abstract fun writeByteArrayRaw(array: ByteArray)

  fun readBoolean(): Boolean = readByte() != 0.toByte()
  fun writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)
  fun readChar(): Char = (((readByte().toInt() and 0xff) shl 8) or (readByte().toInt() and 0xff)).toChar()
  fun writeChar(value: Char) {
    writeByte((value.code shr 8).toByte())
    writeByte(value.code.toByte())
  }
  fun readDouble(): Double = java.lang.Double.longBitsToDouble(readLong())
  fun writeDouble(value: Double) = writeLong(java.lang.Double.doubleToRawLongBits(value))

  /** A string goes as its length in chars, then the chars, two bytes each. */
  fun readString(): String {
    val len = readInt()
    return String(CharArray(len) { readChar() })
  }

  fun writeString(value: String) {
    writeInt(value.length)
    for (c in value) writeChar(c)
  }

  fun readByteArray(): ByteArray = ByteArray(readInt()).also { readByteArrayRaw(it) }
  fun writeByteArray(array: ByteArray) {
    writeInt(array.size)
    writeByteArrayRaw(array)
  }
}

/** A growable buffer over a byte array; reads and writes share [position]. */
class UnsafeBuffer(initial: ByteArray = ByteArray(64), private var size: Int = 0) : AbstractBuffer() {
  private var data = initial
  override var position = 0

  /** The bytes written so far (from the start up to the furthest write). */
  fun getArray(): ByteArray = data.copyOf(maxOf(size, position))

  private fun ensure(extra: Int) {
    if (position + extra > data.size) data = data.copyOf(maxOf(data.size * 2, position + extra))
  }

  private fun need(count: Int) {
    if (position + count > size) throw IndexOutOfBoundsException("Read past the end of the buffer: ${position + count}")
  }

  private fun wrote() {
    if (position > size) size = position
  }

  override fun readByte(): Byte {
    need(1)
    return data[position++]
  }

  override fun writeByte(value: Byte) {
    ensure(1)
    data[position++] = value
    wrote()
  }

  override fun readInt(): Int {
    var r = 0
    repeat(4) { r = (r shl 8) or (readByte().toInt() and 0xff) }
    return r
  }

  override fun writeInt(value: Int) {
    for (s in 24 downTo 0 step 8) writeByte((value shr s).toByte())
  }

  override fun readLong(): Long {
    var r = 0L
    repeat(8) { r = (r shl 8) or (readByte().toLong() and 0xff) }
    return r
  }

  override fun writeLong(value: Long) {
    for (s in 56 downTo 0 step 8) writeByte((value shr s).toByte())
  }

  override fun readByteArrayRaw(array: ByteArray) {
    need(array.size)
    System.arraycopy(data, position, array, 0, array.size)
    position += array.size
  }

  override fun writeByteArrayRaw(array: ByteArray) {
    ensure(array.size)
    System.arraycopy(array, 0, data, position, array.size)
    position += array.size
    wrote()
  }
}

fun AbstractBuffer.readBool(): Boolean = readBoolean()
fun AbstractBuffer.writeBool(value: Boolean) = writeBoolean(value)

/** A nullable value goes as a presence flag, then the value when present. */
inline fun <T : Any> AbstractBuffer.readNullable(inner: () -> T): T? = if (readBoolean()) inner() else null

inline fun <T : Any> AbstractBuffer.writeNullable(value: T?, inner: (T) -> Unit) {
  if (value == null) {
    writeBoolean(false)
  } else {
    writeBoolean(true)
    inner(value)
  }
}

/** A list goes as its size, then the elements. */
inline fun <T> AbstractBuffer.readList(inner: () -> T): List<T> = List(readInt()) { inner() }

inline fun <T> AbstractBuffer.writeList(value: List<T>, inner: (T) -> Unit) {
  writeInt(value.size)
  value.forEach(inner)
}

/** An enum constant goes as its ordinal. */
inline fun <reified T : Enum<T>> AbstractBuffer.readEnum(): T {
  val ordinal = readInt()
  val values = enumValues<T>()
  require(ordinal in values.indices) { "'$ordinal' not in range of ${T::class.simpleName} values: [0..${values.lastIndex}]" }
  return values[ordinal]
}

fun <T : Enum<T>> AbstractBuffer.writeEnum(value: T) = writeInt(value.ordinal)
