/*
 * Checks calls of the SQL model across a ProtocolPair, where back calls endpoints that front sets.
 * It covers plain results, null results and faults, a settings object with many fields, a request
 * subtype only the caller knows, and cancellation. NewerRequestArgs is registered only in the
 * backend's serializers, so the front end meets an id it has no marshaller for. Each test closes
 * the pair afterwards.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.RdFault
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import kotlin.reflect.full.primaryConstructor

class DataGripSqlModelTest {
  private val pair = ProtocolPair()

  @AfterEach
  fun close() = pair.close()

  @Test
  fun `a highlighting request from the backend is answered by the front end`() {
    pair.front.dataGripSqlModel.getLexerHighlighting.set { args ->
      listOf(SqlSyntaxHighlightingResultItem(args.dialectId, RdTextRange(0, args.text.length), args.id))
    }
    // The request id is null and the handler echoes it, so null crosses on both legs; the range
    // end 8 is the length of "select 1".
    val result = pair.back.dataGripSqlModel.getLexerHighlighting.asCall().sync(SqlBasicRequestArgs(null, "PostgreSQL", "select 1"))
    assertEquals(listOf(SqlSyntaxHighlightingResultItem("PostgreSQL", RdTextRange(0, 8), null)), result)
  }

  @Test
  fun `a null answer arrives as null and a failing handler as a fault`() {
    // Index 0 answers null and any other index throws, with a message naming the index.
    pair.front.dataGripSqlModel.getLookupElementDocumentation.set { index -> if (index == 0) null else error("no item $index") }
    val call = pair.back.dataGripSqlModel.getLookupElementDocumentation.asCall()
    assertNull(call.sync(0))
    // The exception thrown in the front end's handler reaches the caller as RdFault, its message
    // in reasonMessage.
    val fault = assertThrows(RdFault::class.java) { call.sync(3) }
    assertEquals("no item 3", fault.reasonMessage)
  }

  @Test
  fun `formatting settings cross the wire field by field`() {
    // every Int field gets its own index and Bool fields alternate, so a field read in another's place shows
    val constructor = SqlQueryFormattingSettings::class.primaryConstructor!!
    // A parameter at position i gets i if it is an Int, else true when i is divisible by 3; Bool
    // parameters at positions 0, 1, 2 and 3 would get true, false, false and true.
    val settings = constructor.call(*constructor.parameters.mapIndexed { i, p -> if (p.type.classifier == Int::class) i else i % 3 == 0 }.toTypedArray())
    var received: SqlReformatActionArgs? = null
    pair.front.dataGripSqlModel.getReformattedText.set { args ->
      received = args
      // The result is built from the received args, so the answer also shows that text and
      // caretOffset arrived.
      SqlReformatActionResult(args.text.uppercase(), args.caretOffset)
    }
    // The null fifth argument is the one checked as indentSettings below; the case settings use
    // distinct ints for the same reason as the settings above.
    val args = SqlReformatActionArgs(RdTextRange(0, 8), 3, false, "\n", null, SqlCaseSettings(1, 2, 3, 4, 5, 6, 7, true), settings, "id", "SQLite", "select 1")
    val result = pair.back.dataGripSqlModel.getReformattedText.asCall().sync(args)
    assertEquals(SqlReformatActionResult("SELECT 1", 3), result)
    assertEquals(settings, received!!.queryFormattingSettings)
    assertEquals(args.caseSettings, received!!.caseSettings)
    assertNull(received!!.indentSettings)
  }

  @Test
  fun `request args of a type the front end does not know arrive as SqlRequestArgs_Unknown`() {
    // Only the calling side learns this type, so it can write NewerRequestArgs while the front end
    // cannot read it.
    pair.back.serializers.register(NewerRequestArgs)
    var received: SqlRequestArgs? = null
    pair.front.dataGripSqlModel.getDialectSuggestions.set { args ->
      received = args
      listOf(args.text)
    }
    val result = pair.back.dataGripSqlModel.getDialectSuggestions.asCall().sync(NewerRequestArgs(42, "MySQL", "show tables"))
    assertEquals(listOf("show tables"), result)
    // The front end falls back to the Unknown variant: the base fields are read and the rest is
    // kept as raw bytes.
    val unknown = assertInstanceOf(SqlRequestArgs_Unknown::class.java, received)
    assertEquals(NewerRequestArgs.id, unknown.unknownId)
    assertEquals(listOf(null, "MySQL", "show tables"), listOf(unknown.id, unknown.dialectId, unknown.text))
    // Four bytes remain: the one Int field written after the base fields.
    assertEquals(4, unknown.unknownBytes.size)
  }

  @Test
  fun `ending the caller's lifetime cancels the call on both sides`() {
    var handlerLifetime: Lifetime? = null
    // The returned task is never completed, so the call stays pending until it is cancelled.
    pair.front.dataGripSqlModel.getInspectionResults.set { lt, _ ->
      handlerLifetime = lt
      RdTask()
    }
    val callLifetime = LifetimeDefinition()
    // start binds the call to callLifetime and returns at once instead of waiting for an answer.
    val task = pair.back.dataGripSqlModel.getInspectionResults.asCall().start(callLifetime, SqlBasicRequestArgs("1", "H2", "select"))
    // Terminating before the handler runs would not show that cancellation reaches the front end.
    awaitTrue("the front end is handling the request") { handlerLifetime != null }
    callLifetime.terminate()
    // On the calling side cancellation is read at once, without waiting.
    assertInstanceOf(RdTaskResult.Cancelled::class.java, task.result.valueOrNull)
    // The handler's lifetime ends only once the cancel crosses to the front end, so it is polled.
    awaitTrue("the handler's lifetime ends") { !handlerLifetime!!.isAlive }
  }

  /** A request type a newer backend might send: the base fields and one more. */
  class NewerRequestArgs(val extra: Int, dialectId: String, text: String) : SqlRequestArgs(null, dialectId, text) {
    companion object : IMarshaller<NewerRequestArgs> {
      override val _type = NewerRequestArgs::class
      override val id = RdId(77L)

      /**
       * Reads in the order write uses; the nullable id is read and dropped because the constructor
       * always passes null.
       */
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NewerRequestArgs {
        buffer.readNullable { buffer.readString() }
        val dialectId = buffer.readString()
        val text = buffer.readString()
        return NewerRequestArgs(buffer.readInt(), dialectId, text)
      }

      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NewerRequestArgs) {
        // The base fields go first in the base type's order, so a receiver without this marshaller
        // can read them as a known SqlRequestArgs and keep only the trailing Int as unknown bytes.
        buffer.writeNullable(value.id) { buffer.writeString(it) }
        buffer.writeString(value.dialectId)
        buffer.writeString(value.text)
        buffer.writeInt(value.extra)
      }
    }
  }
}
