// Stand-in for the host's protocol model of settings shared with the backend: backend settings values by
// path (protocolStorage), editor and code style values the front end sends, typing options the backend sends.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty

enum class LineSeparatorKind { LF, CRLF, CR }
enum class ReformatOnPasteKind { NONE, INDENT_EACH_LINE, INDENT_BLOCK, REFORMAT_BLOCK }
enum class SmartBackspaceKind { OFF, AUTOINDENT, INDENT }

class SettingsModel private constructor() : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(StringValue)
      serializers.register(IntegerValue)
      serializers.register(LongValue)
      serializers.register(BooleanValue)
      serializers.register(DoubleValue)
      serializers.register(NullValue)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): SettingsModel = SettingsModel()

    const val serializationHash = 7320961153094825614L
  }

  override val serializersOwner: ISerializersOwner get() = SettingsModel
  override val serializationHash: Long get() = SettingsModel.serializationHash

  private fun bool(name: String) = RdOptionalProperty(FrameworkMarshallers.Bool).also { bindableChildren.add(name to it) }

  val protocolStorage: IMutableViewableMap<KeyPathComponents, PredefinedValue> =
    RdMap(KeyPathComponents, AbstractPolymorphic(PredefinedValue)).also { bindableChildren.add("protocolStorage" to it) }

  /** Backend settings values the front end keeps (code style of the IDE's scheme), below the backend's own layers. */
  val lowPriorityProtocolStorage: IMutableViewableMap<KeyPathComponents, PredefinedValue> =
    RdMap(KeyPathComponents, AbstractPolymorphic(PredefinedValue)).also { bindableChildren.add("lowPriorityProtocolStorage" to it) }

  // sent by the front end
  val virtualSpace: IOptProperty<Boolean> = bool("virtualSpace")
  val rightMargin: IOptProperty<Int> = RdOptionalProperty(FrameworkMarshallers.Int).also { bindableChildren.add("rightMargin" to it) }
  val lineSeparator: IOptProperty<LineSeparatorKind> =
    RdOptionalProperty(FrameworkMarshallers.enum<LineSeparatorKind>()).also { bindableChildren.add("lineSeparator" to it) }
  val noBomForNewFiles: IOptProperty<Boolean> = bool("noBomForNewFiles")
  val stickyScrollEnabled: IOptProperty<Boolean> = bool("stickyScrollEnabled")
  val disabledStickyLinesLanguages: IOptProperty<String> =
    RdOptionalProperty(FrameworkMarshallers.String).also { bindableChildren.add("disabledStickyLinesLanguages" to it) }
  val inlayHintsEnabled: IOptProperty<Boolean> = bool("inlayHintsEnabled")

  // sent by the backend
  val insertPairBracket: IOptProperty<Boolean> = bool("insertPairBracket")
  val insertPairQuote: IOptProperty<Boolean> = bool("insertPairQuote")
  val surroundSelectionOnTyping: IOptProperty<Boolean> = bool("surroundSelectionOnTyping")
  val reformatBlockOnClosingBrace: IOptProperty<Boolean> = bool("reformatBlockOnClosingBrace")
  val useCamelHumps: IOptProperty<Boolean> = bool("useCamelHumps")
  val insertPairBraceOnEnter: IOptProperty<Boolean> = bool("insertPairBraceOnEnter")
  val reformatOnPaste: IOptProperty<ReformatOnPasteKind> =
    RdOptionalProperty(FrameworkMarshallers.enum<ReformatOnPasteKind>()).also { bindableChildren.add("reformatOnPaste" to it) }
  val smartBackspace: IOptProperty<SmartBackspaceKind> =
    RdOptionalProperty(FrameworkMarshallers.enum<SmartBackspaceKind>()).also { bindableChildren.add("smartBackspace" to it) }
  val smartIndent: IOptProperty<Boolean> = bool("smartIndent")

  // the front end's file encodings: the default one, and those set for files (by the file's path)
  val defaultEncoding: IOptProperty<DocumentEncoding> =
    RdOptionalProperty(DocumentEncoding).also { bindableChildren.add("defaultEncoding" to it) }
  val fileEncodings: IMutableViewableMap<String, DocumentEncoding> =
    RdMap(FrameworkMarshallers.String, DocumentEncoding).also { bindableChildren.add("fileEncodings" to it) }

  override fun deepClone() = SettingsModel()

  /** The languages rainbow highlighting is on for, comma-separated (sent by the front end). */
  val rainbowOnLanguages: IOptProperty<String> =
    RdOptionalProperty(FrameworkMarshallers.String).also { bindableChildren.add("rainbowOnLanguages" to it) }
}

val IProtocol.settingsModel: SettingsModel
  get() = getOrCreateExtension(SettingsModel::class) { SettingsModel.create(lifetime, this) }

/** The protocol's settings model; the plain-function form. */
@JvmName("settingsModelOf")
fun getSettingsModel(protocol: IProtocol): SettingsModel = protocol.settingsModel
