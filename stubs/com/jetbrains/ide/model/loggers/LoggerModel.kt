// Stand-in for the host's protocol model of the backend's logging: where the backend writes its log, the exceptions it logs,
// and the log categories the front end asks it to trace.
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

class LoggerModel private constructor(
  private val _backendLogFilePath: RdOptionalProperty<String>,
  private val _backendException: RdSignal<String>,
  private val _traceCategories: RdOptionalProperty<List<String>>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
    const val serializationHash = 7183402563377406571L
  }

  override val serializersOwner: ISerializersOwner get() = LoggerModel
  override val serializationHash: Long get() = LoggerModel.serializationHash

  /** The backend's log file, set by the backend once it has started logging. */
  val backendLogFilePath: IOptProperty<String> get() = _backendLogFilePath

  /** An exception the backend logged: its text, the message's paragraph first, then its stack. */
  val backendException: ISignal<String> get() = _backendException

  /** The log categories the backend logs in detail, set by the front end. */
  val traceCategories: IOptProperty<List<String>> get() = _traceCategories

  init {
    bindableChildren.add("backendLogFilePath" to _backendLogFilePath)
    bindableChildren.add("backendException" to _backendException)
    bindableChildren.add("traceCategories" to _traceCategories)
  }

  internal constructor() : this(RdOptionalProperty<String>(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.String),
                                RdOptionalProperty(FrameworkMarshallers.String.list()))

  override fun deepClone(): LoggerModel = LoggerModel()
}

val IProtocol.loggerModel: LoggerModel get() = getOrCreateExtension(LoggerModel::class) { LoggerModel() }
