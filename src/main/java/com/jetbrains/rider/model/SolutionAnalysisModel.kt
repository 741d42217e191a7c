/*
 * Describes, as rd protocol types, the state and endpoints of a solution-wide analysis shared
 * between the two ends of a connection. Each small value type has a companion marshaller whose
 * read takes fields in exactly the order its write puts them, so the two must change together.
 * SolutionAnalysisModel gathers twelve reactive children: a map of per-file errors, four optional
 * properties, five signals, a set and one call. It registers them by name in its init block and is
 * reached through the Solution.solutionAnalysisModel extension, which creates it on first use.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/** How much of the machine the solution-wide analysis may use. */
enum class ResourcesUtilizationMode {
  Low,
  Moderate,
  High
}

/** A file by its project model id, in one analysis context (a target framework, say). */
data class SolutionAnalysisIdWithContext(val fileId: Int, val context: String) {
  /**
   * Serializes the pair as an int followed by a string, and read rebuilds it in that same order,
   * so fileId must stay first on both sides.
   */
  companion object : IMarshaller<SolutionAnalysisIdWithContext> {
    override val _type: KClass<SolutionAnalysisIdWithContext> = SolutionAnalysisIdWithContext::class
    /**
     * The id is recomputed from the type name on each access, so changing this string changes the
     * id.
     */
    override val id: RdId get() = RdId.Null.mix("SolutionAnalysisIdWithContext")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SolutionAnalysisIdWithContext(buffer.readInt(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SolutionAnalysisIdWithContext) {
      buffer.writeInt(value.fileId)
      buffer.writeString(value.context)
    }
  }
}

/** The errors the analysis found in a file; the count is kept as a property so that views follow it. */
class SolutionAnalysisErrors(visibleErrorCount: Int) {
  /**
   * Wraps the constructor's count in a property that is already set, so valueOrNull is non-null
   * right after construction.
   */
  val visibleErrorCount: IOptProperty<Int> = OptProperty<Int>().also { it.set(visibleErrorCount) }

  companion object : IMarshaller<SolutionAnalysisErrors> {
    override val _type: KClass<SolutionAnalysisErrors> = SolutionAnalysisErrors::class
    override val id: RdId get() = RdId.Null.mix("SolutionAnalysisErrors")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SolutionAnalysisErrors(buffer.readInt())
    /**
     * Sends only the current count, and a property holding no value goes out as 0. Read builds a
     * new object from that one int.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SolutionAnalysisErrors) =
      buffer.writeInt(value.visibleErrorCount.valueOrNull ?: 0)
  }
}

/** Whether the analysis is on and running, and how hard it works. */
data class SolutionAnalysisState(val enabled: Boolean, val paused: Boolean, val resourceUtilizationMode: ResourcesUtilizationMode) {
  companion object : IMarshaller<SolutionAnalysisState> {
    override val _type: KClass<SolutionAnalysisState> = SolutionAnalysisState::class
    override val id: RdId get() = RdId.Null.mix("SolutionAnalysisState")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      SolutionAnalysisState(buffer.readBoolean(), buffer.readBoolean(), buffer.readEnum<ResourcesUtilizationMode>())
    /**
     * Writes enabled, then paused, then the mode. Read relies on this order, and swapping the two
     * booleans would silently swap their meanings because both have the same type.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SolutionAnalysisState) {
      buffer.writeBoolean(value.enabled)
      buffer.writeBoolean(value.paused)
      buffer.writeEnum(value.resourceUtilizationMode)
    }
  }
}

/** What the analysis reports for usage statistics once it is done. */
data class SolutionAnalysisFusData(val pauseTime: Long, val hasErrors: Boolean, val filesWithErrorsCount: Int, val extensionsWithErrors: List<String>) {
  companion object : IMarshaller<SolutionAnalysisFusData> {
    override val _type: KClass<SolutionAnalysisFusData> = SolutionAnalysisFusData::class
    override val id: RdId get() = RdId.Null.mix("SolutionAnalysisFusData")
    /**
     * Reads pauseTime as a long, then hasErrors, then the file count, then the list, reading each
     * item as a string.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      SolutionAnalysisFusData(buffer.readLong(), buffer.readBoolean(), buffer.readInt(), buffer.readList { buffer.readString() })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SolutionAnalysisFusData) {
      buffer.writeLong(value.pauseTime)
      buffer.writeBoolean(value.hasErrors)
      buffer.writeInt(value.filesWithErrorsCount)
      // The lambda writes each extension as one string, which is the list form that readList in
      // read expects.
      buffer.writeList(value.extensionsWithErrors) { buffer.writeString(it) }
    }
  }
}

/**
 * The solution-wide analysis of the backend: the errors it found by file, its state and the front end's
 * requests to change it, and the reasons it is paused for.
 */
class SolutionAnalysisModel private constructor(
  private val _fileErrors: RdMap<SolutionAnalysisIdWithContext, SolutionAnalysisErrors>,
  private val _state: RdOptionalProperty<SolutionAnalysisState>,
  private val _setEnabled: RdSignal<Boolean>,
  private val _setPaused: RdSignal<Boolean>,
  private val _setResourceUtilizationMode: RdSignal<ResourcesUtilizationMode>,
  private val _hostReady: RdOptionalProperty<Boolean>,
  private val _ready: RdOptionalProperty<Boolean>,
  private val _loaded: RdOptionalProperty<Boolean>,
  private val _pauseReasons: RdSet<String>,
  private val _sweaStarted: RdSignal<Unit>,
  private val _sendFusData: RdSignal<SolutionAnalysisFusData>,
  private val _getEnabledFromBackendSettings: RdCall<Unit, Boolean>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /**
     * Registers nothing here. Each child receives its marshaller directly in the internal
     * constructor, and the value types bring their own companion marshallers.
     */
    override fun registerSerializersCore(serializers: ISerializers) {
    }

    /**
     * Builds a new model through the internal constructor.
     */
    @JvmStatic
    fun create(lifetime: Lifetime, solution: Solution): SolutionAnalysisModel = SolutionAnalysisModel()

    /**
     * This is the value that the serializationHash override below reports for every instance of
     * the model.
     */
    const val serializationHash = -6211356781409128633L
  }
  /**
   * Both overrides point back to the companion, so all instances share one serializer owner and
   * one hash.
   */
  override val serializersOwner: ISerializersOwner get() = SolutionAnalysisModel
  override val serializationHash: Long get() = SolutionAnalysisModel.serializationHash

  /**
   * These getters give read-only access to the children. The backing fields stay private, so no
   * caller can replace a child after init has registered it.
   */
  val fileErrors: RdMap<SolutionAnalysisIdWithContext, SolutionAnalysisErrors> get() = _fileErrors
  val state: RdOptionalProperty<SolutionAnalysisState> get() = _state
  val setEnabled: RdSignal<Boolean> get() = _setEnabled
  val setPaused: RdSignal<Boolean> get() = _setPaused
  val setResourceUtilizationMode: RdSignal<ResourcesUtilizationMode> get() = _setResourceUtilizationMode
  val hostReady: RdOptionalProperty<Boolean> get() = _hostReady
  val ready: RdOptionalProperty<Boolean> get() = _ready
  val loaded: RdOptionalProperty<Boolean> get() = _loaded
  val pauseReasons: RdSet<String> get() = _pauseReasons
  val sweaStarted: RdSignal<Unit> get() = _sweaStarted
  val sendFusData: RdSignal<SolutionAnalysisFusData> get() = _sendFusData
  val getEnabledFromBackendSettings: RdCall<Unit, Boolean> get() = _getEnabledFromBackendSettings

  /**
   * Each child is added to bindableChildren under its name, which is how the base class binds it
   * together with the model. A child left out of this list would not be bound.
   */
  init {
    bindableChildren.add("fileErrors" to _fileErrors)
    bindableChildren.add("state" to _state)
    bindableChildren.add("setEnabled" to _setEnabled)
    bindableChildren.add("setPaused" to _setPaused)
    bindableChildren.add("setResourceUtilizationMode" to _setResourceUtilizationMode)
    bindableChildren.add("hostReady" to _hostReady)
    bindableChildren.add("ready" to _ready)
    bindableChildren.add("loaded" to _loaded)
    bindableChildren.add("pauseReasons" to _pauseReasons)
    bindableChildren.add("sweaStarted" to _sweaStarted)
    bindableChildren.add("sendFusData" to _sendFusData)
    bindableChildren.add("getEnabledFromBackendSettings" to _getEnabledFromBackendSettings)
  }

  /**
   * Creates each child with its marshaller, in the order of the primary constructor's parameters.
   * Signals without a payload use Void for Unit, and the call takes Void and answers with a Bool.
   */
  internal constructor() : this(
    RdMap(SolutionAnalysisIdWithContext, SolutionAnalysisErrors),
    RdOptionalProperty(SolutionAnalysisState),
    RdSignal(FrameworkMarshallers.Bool),
    RdSignal(FrameworkMarshallers.Bool),
    RdSignal(FrameworkMarshallers.enum<ResourcesUtilizationMode>()),
    RdOptionalProperty(FrameworkMarshallers.Bool),
    RdOptionalProperty(FrameworkMarshallers.Bool),
    RdOptionalProperty(FrameworkMarshallers.Bool),
    RdSet(FrameworkMarshallers.String),
    RdSignal(FrameworkMarshallers.Void),
    RdSignal(SolutionAnalysisFusData),
    RdCall(FrameworkMarshallers.Void, FrameworkMarshallers.Bool)
  )

  /**
   * Prints only state and fileErrors inside an indented block. The signals, the other properties,
   * the set and the call do not appear in the output.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("SolutionAnalysisModel (")
    printer.indent {
      print("state = "); _state.print(printer); println()
      print("fileErrors = "); _fileErrors.print(printer); println()
    }
    printer.print(")")
  }

  /**
   * Clones each child and passes the copies by position, so this list must keep the primary
   * constructor's parameter order. Types would catch most mistakes, but not a swap between
   * same-typed children such as setEnabled and setPaused.
   */
  override fun deepClone(): SolutionAnalysisModel = SolutionAnalysisModel(
    _fileErrors.deepClonePolymorphic(),
    _state.deepClonePolymorphic(),
    _setEnabled.deepClonePolymorphic(),
    _setPaused.deepClonePolymorphic(),
    _setResourceUtilizationMode.deepClonePolymorphic(),
    _hostReady.deepClonePolymorphic(),
    _ready.deepClonePolymorphic(),
    _loaded.deepClonePolymorphic(),
    _pauseReasons.deepClonePolymorphic(),
    _sweaStarted.deepClonePolymorphic(),
    _sendFusData.deepClonePolymorphic(),
    _getEnabledFromBackendSettings.deepClonePolymorphic()
  )
}

/**
 * Returns the model attached to this Solution, creating one with the internal constructor on first
 * access. Later accesses return the same instance.
 */
val Solution.solutionAnalysisModel get() = getOrCreateExtension(SolutionAnalysisModel::class) { SolutionAnalysisModel() }
