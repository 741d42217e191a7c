/*
 * Extends RdFileDocumentId with a project model element id, adding that id to equality, hashing,
 * printing and marshalling.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.ide.model.RdFileDocumentId
import kotlin.reflect.KClass

/** A file's document as an element of the project model ([projectModelElementId], 0 for none) shows it. */
class RdProjectFileDocumentId(val projectModelElementId: Int, filePath: String, protocol: String = "file") : RdFileDocumentId(filePath, protocol) {
  /**
   * Two ids are equal only when the base RdFileDocumentId equality holds and their element ids
   * match.
   */
  override fun equals(other: Any?) = super.equals(other) && (other as RdProjectFileDocumentId).projectModelElementId == projectModelElementId
  /**
   * The base hash is mixed with the element id; for example, a base hash of 10 and an element id
   * of 3 give 10 * 31 + 3 = 313.
   */
  override fun hashCode() = super.hashCode() * 31 + projectModelElementId
  override fun toString() = "RdProjectFileDocumentId($protocol://$filePath, $projectModelElementId)"

  companion object : IMarshaller<RdProjectFileDocumentId> {
    override val _type: KClass<RdProjectFileDocumentId> = RdProjectFileDocumentId::class
    override val id: RdId get() = RdId.Null.mix("RdProjectFileDocumentId")
    /**
     * The wire order is path, protocol, then element id, while the constructor takes the element
     * id first. The two strings are therefore read into locals before the int.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectFileDocumentId {
      val path = buffer.readString()
      val protocol = buffer.readString()
      return RdProjectFileDocumentId(buffer.readInt(), path, protocol)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectFileDocumentId) {
      buffer.writeString(value.filePath)
      buffer.writeString(value.protocol)
      buffer.writeInt(value.projectModelElementId)
    }
  }
}
