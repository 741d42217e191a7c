/*
 * Carries the search words of a settings page in one of three shapes: none, a flat list, or named
 * groups. Each concrete shape has its own marshaller and fixed id, and all three are registered in
 * SettingsViewModel's serializer registration. The abstract companion handles a type id this side
 * has no marshaller for: it skips that payload and yields EmptyKeywords, so an unknown shape reads
 * as no keywords instead of failing the read.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** The words a settings search finds a backend page by. */
abstract class SearchableKeywords : IPrintable {
  companion object : IAbstractDeclaration<SearchableKeywords> {
    /**
     * size is the byte length of the unknown payload. Reading that many bytes into a throwaway
     * array moves the buffer past it, so the next value is read from the right position.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): SearchableKeywords {
      buffer.readByteArrayRaw(ByteArray(size))
      return EmptyKeywords()
    }
  }
}

class EmptyKeywords : SearchableKeywords() {
  /**
   * Every EmptyKeywords equals every other, and the constant hash code keeps equals and hashCode
   * consistent.
   */
  override fun equals(other: Any?) = other is EmptyKeywords
  override fun hashCode() = 0

  companion object : IMarshaller<EmptyKeywords> {
    override val _type: KClass<EmptyKeywords> = EmptyKeywords::class
    override val id: RdId get() = RdId(-7309866263470962166)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = EmptyKeywords()
    /**
     * Nothing is written and read consumes nothing; the type id alone tells the reader to make an
     * EmptyKeywords.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EmptyKeywords) {}
  }
}

data class DefaultSearchableKeywords(val keywords: List<String>) : SearchableKeywords() {
  companion object : IMarshaller<DefaultSearchableKeywords> {
    /**
     * Writes the strings in order as one list value; read returns them in the same order.
     */
    private val words = FrameworkMarshallers.String.list()
    override val _type: KClass<DefaultSearchableKeywords> = DefaultSearchableKeywords::class
    override val id: RdId get() = RdId(2318035710928131046)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = DefaultSearchableKeywords(words.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DefaultSearchableKeywords) = words.write(ctx, buffer, value.keywords)
  }
}

/** Keywords of one part of a page. */
data class KeywordsGroup(val name: String, val keywords: List<String>) : IPrintable {
  companion object : IMarshaller<KeywordsGroup> {
    private val words = FrameworkMarshallers.String.list()
    override val _type: KClass<KeywordsGroup> = KeywordsGroup::class
    override val id: RdId get() = RdId(-4464839227513409390)
    /**
     * The name comes first, then the keyword list, matching the order write uses; swapping either
     * side's order would misread both fields.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = KeywordsGroup(buffer.readString(), words.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: KeywordsGroup) {
      buffer.writeString(value.name)
      words.write(ctx, buffer, value.keywords)
    }
  }
}

data class GroupedSearchableKeywords(val keywords: List<KeywordsGroup>) : SearchableKeywords() {
  companion object : IMarshaller<GroupedSearchableKeywords> {
    /**
     * Each group goes through KeywordsGroup's marshaller directly, so no per-element type id is
     * written or expected.
     */
    private val groups = KeywordsGroup.list()
    override val _type: KClass<GroupedSearchableKeywords> = GroupedSearchableKeywords::class
    override val id: RdId get() = RdId(6004271468880411893)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = GroupedSearchableKeywords(groups.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GroupedSearchableKeywords) = groups.write(ctx, buffer, value.keywords)
  }
}
