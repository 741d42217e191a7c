// Stand-in for the host's protocol model of the backend's command processor: the command the backend runs now.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.reactive.IProperty
import kotlin.reflect.KClass

/** A command of the backend: its name, whether it navigates, whether it post-processes typing. */
data class CommandDescriptor(val name: String, val isNavigation: Boolean, val isTypingPostProcessor: Boolean) {
  companion object : IMarshaller<CommandDescriptor> {
    override val _type: KClass<CommandDescriptor> = CommandDescriptor::class
    override val id: RdId get() = RdId.Null.mix("CommandDescriptor")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      CommandDescriptor(buffer.readString(), buffer.readBoolean(), buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CommandDescriptor) {
      buffer.writeString(value.name)
      buffer.writeBoolean(value.isNavigation)
      buffer.writeBoolean(value.isTypingPostProcessor)
    }
  }
}

class RdCommandProcessor private constructor(private val _currentCommand: RdProperty<CommandDescriptor?>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(CommandDescriptor)
    }

    const val serializationHash = 7261839415320661043L
  }

  override val serializersOwner: ISerializersOwner get() = RdCommandProcessor
  override val serializationHash: Long get() = RdCommandProcessor.serializationHash

  /** The backend's running command, null between commands. */
  val currentCommand: IProperty<CommandDescriptor?> get() = _currentCommand

  init {
    bindableChildren.add("currentCommand" to _currentCommand)
  }

  constructor() : this(RdProperty<CommandDescriptor?>(null, nullable(CommandDescriptor)))

  /**
   * This stub's clone starts with a fresh null current command and drops the value the original
   * holds, unlike the generated rd model, whose deepClone copies each property with its current
   * value.
   */
  override fun deepClone() = RdCommandProcessor()
}

val DocumentsOperationModel.rdCommandProcessor: RdCommandProcessor
  get() = getOrCreateExtension(RdCommandProcessor::class) { RdCommandProcessor() }
