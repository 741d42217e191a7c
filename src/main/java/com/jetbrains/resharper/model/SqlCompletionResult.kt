/*
 * Carries a completion result over the rd protocol: a list of SqlLookupResultItem values plus two
 * Int lengths and a quote string. The companion marshaller writes the item count, then each item
 * through SqlLookupResultItem, then prefixLength, suffixLength and quoteText. read consumes them
 * in exactly that order, so read and write must always change together. equals and hashCode cover
 * all four fields, and print renders them as an indented block.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlCompletionResult (
  val lookupItems: List<SqlLookupResultItem>,
  val prefixLength: Int,
  val suffixLength: Int,
  val quoteText: String
 ) : IPrintable {

  companion object : IMarshaller<SqlCompletionResult> {
    override val _type: KClass<SqlCompletionResult> = SqlCompletionResult::class
    /**
     * A fixed id; both ends of the connection must use the same value for this type to be matched
     * to this marshaller.
     */
    override val id: RdId get() = RdId(-8307473516481439244L)
    
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCompletionResult {
      val lookupItems = buffer.readList {SqlLookupResultItem.read(ctx, buffer)}
      val prefixLength = buffer.readInt()
      val suffixLength = buffer.readInt()
      val quoteText = buffer.readString()
      return SqlCompletionResult (lookupItems, prefixLength, suffixLength, quoteText)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCompletionResult)  {
      buffer.writeInt(value.lookupItems.size); for (i in value.lookupItems) {SqlLookupResultItem.write(ctx, buffer, i)}
      buffer.writeInt(value.prefixLength)
      buffer.writeInt(value.suffixLength)
      buffer.writeString(value.quoteText)
    }
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    // Requires the exact same runtime class, so only another SqlCompletionResult can pass to the
    // field checks.
    if (other == null || other::class != this::class) return false
    
    val other_ = other as SqlCompletionResult
    if (lookupItems != other_.lookupItems) return false
    if (prefixLength != other_.prefixLength) return false
    if (suffixLength != other_.suffixLength) return false
    if (quoteText != other_.quoteText) return false
    
    return true
  }
  override fun hashCode(): Int  {
    var __r = 0
    // Folds field hashes with multiplier 31 in declaration order: hashes a, b, c, d give
    // ((a*31+b)*31+c)*31+d, with Int overflow wrapping silently.
    __r = __r*31 + lookupItems.hashCode()
    __r = __r*31 + prefixLength.hashCode()
    __r = __r*31 + suffixLength.hashCode()
    __r = __r*31 + quoteText.hashCode()
    return __r
  }
  override fun print(printer: PrettyPrinter)  {
    printer.println("SqlCompletionResult (")
    printer.indent {
      print("lookupItems = "); lookupItems.print(printer); println()
      print("prefixLength = "); prefixLength.print(printer); println()
      print("suffixLength = "); suffixLength.print(printer); println()
      print("quoteText = "); quoteText.print(printer); println()
    }
    printer.print(")")
  }
}
