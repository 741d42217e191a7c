/*
 * Defines the wire types of a code-style options page. Plain values (EnumWithValue, RdColor,
 * SeverityElement) have marshallers only. Bindable types (Severity, CodeStylePageContent,
 * CodeStylePreview, CodeStyleEditorConfigNotification) register their reactive properties and
 * signals as named children. For bindable types, read and write carry only the constant fields,
 * after the entity's RdId; the reactive parts start empty or at defaults and are filled over the
 * binding. The page nests the preview and the notification, so binding the page binds them. Each
 * read takes fields in the order its write puts them.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/** One value of an enumeration the backend defines, with the text it is shown by. */
data class EnumWithValue(val value: Int, val presentation: String) {
  companion object : IMarshaller<EnumWithValue> {
    override val _type: KClass<EnumWithValue> = EnumWithValue::class
    /**
     * The id is derived from the type name, so renaming the class changes it on the wire.
     */
    override val id: RdId get() = RdId.Null.mix("EnumWithValue")
    /**
     * Arguments are evaluated left to right, so value is read before presentation, as write puts
     * them.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = EnumWithValue(buffer.readInt(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EnumWithValue) {
      buffer.writeInt(value.value)
      buffer.writeString(value.presentation)
    }
  }
}

/** A colour with channels 0..255. */
data class RdColor(val r: Int, val g: Int, val b: Int, val a: Int) {
  companion object : IMarshaller<RdColor> {
    override val _type: KClass<RdColor> = RdColor::class
    override val id: RdId get() = RdId.Null.mix("RdColor")
    /**
     * Channel order on the wire is r, g, b, a. Nothing here checks the 0..255 range; any Int is
     * written and read as is.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdColor(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdColor) {
      buffer.writeInt(value.r); buffer.writeInt(value.g); buffer.writeInt(value.b); buffer.writeInt(value.a)
    }
  }
}

/** One severity an inspection may have, with the colour it is drawn in. */
data class SeverityElement(val value: EnumWithValue, val color: RdColor) {
  companion object : IMarshaller<SeverityElement> {
    override val _type: KClass<SeverityElement> = SeverityElement::class
    override val id: RdId get() = RdId.Null.mix("SeverityElement")
    /**
     * Nested values are written inline by their own marshallers: the enum value's int and string,
     * then four ints of colour.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SeverityElement(EnumWithValue.read(ctx, buffer), RdColor.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SeverityElement) {
      EnumWithValue.write(ctx, buffer, value.value)
      RdColor.write(ctx, buffer, value.color)
    }
  }
}

/** The severity of the inspection tied to a code-style option: the chosen value among the possible ones. */
class Severity private constructor(
  val possibleValues: List<SeverityElement>,
  val isEnabled: Boolean,
  private val _value: RdOptionalProperty<Int>
) : RdBindableBase() {
  /**
   * value starts with nothing set; as a bound property, a value set on either side reaches the
   * other once the severity is bound.
   */
  constructor(possibleValues: List<SeverityElement>, isEnabled: Boolean) : this(possibleValues, isEnabled, RdOptionalProperty(FrameworkMarshallers.Int))

  val value: IOptProperty<Int> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  /**
   * A clone keeps the constant fields only; the chosen value is not copied.
   */
  override fun deepClone() = Severity(possibleValues, isEnabled)

  companion object : IMarshaller<Severity> {
    override val _type: KClass<Severity> = Severity::class
    override val id: RdId get() = RdId.Null.mix("Severity")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Severity {
      // The RdId comes first; the severity is identified with it so its value property pairs with
      // the sender's.
      val id = RdId.read(buffer)
      // Arguments are read left to right: the list of possible values, then isEnabled, matching
      // write.
      return Severity(buffer.readList { SeverityElement.read(ctx, buffer) }, buffer.readBoolean()).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Severity) {
      value.rdid.write(buffer)
      buffer.writeList(value.possibleValues) { SeverityElement.write(ctx, buffer, it) }
      buffer.writeBoolean(value.isEnabled)
    }
  }
}

/** A code-style page of the backend: its option tree and the option the user has selected in it. */
class CodeStylePageContent(
  val options: List<CodeStyleOptionBase>,
  private val _selectedOption: RdOptionalProperty<String> = RdOptionalProperty(FrameworkMarshallers.String),
  private val _runAutodetection: RdSignal<Unit> = RdSignal(FrameworkMarshallers.Void),
  /** The sample code the page's options are shown on. */
  val preview: CodeStylePreview = CodeStylePreview(),
  /** Whether the page offers to detect its rules from the solution's code. */
  val showAutoDetectButton: Boolean = false,
  /** The text of the tip about detecting and configuring formatting (HTML). */
  val autoDetectAndConfigureFormattingTip: String = "",
  private val _shouldShowAutoDetectAndConfigureFormattingTip: RdProperty<Boolean> = RdProperty(false, FrameworkMarshallers.Bool),
  private val _editorConfigNotification: RdProperty<CodeStyleEditorConfigNotification?> = RdProperty(null, CodeStyleEditorConfigNotification.nullable()),
  private val _configureFormattingHelp: RdSignal<Unit> = RdSignal(FrameworkMarshallers.Void)
) : OptionsPageContentBase() {
  /** The key of the option selected in the tree; the backend shows it in the preview. */
  val selectedOption: IOptProperty<String> get() = _selectedOption
  val runAutodetection: ISignal<Unit> get() = _runAutodetection
  val shouldShowAutoDetectAndConfigureFormattingTip: IProperty<Boolean> get() = _shouldShowAutoDetectAndConfigureFormattingTip
  /** Set while an .editorconfig file overrides some of the page's options. */
  val editorConfigNotification: IProperty<CodeStyleEditorConfigNotification?> get() = _editorConfigNotification
  val configureFormattingHelp: ISignal<Unit> get() = _configureFormattingHelp

  init {
    // Each option is bound under its index, so both sides must hold the options in the same order.
    options.forEachIndexed { i, option -> bindableChildren.add("options[$i]" to option) }
    bindableChildren.add("selectedOption" to _selectedOption)
    bindableChildren.add("runAutodetection" to _runAutodetection)
    // The preview is a child of the page: binding the page binds the preview's text property too.
    bindableChildren.add("preview" to preview)
    bindableChildren.add("shouldShowAutoDetectAndConfigureFormattingTip" to _shouldShowAutoDetectAndConfigureFormattingTip)
    bindableChildren.add("editorConfigNotification" to _editorConfigNotification)
    bindableChildren.add("configureFormattingHelp" to _configureFormattingHelp)
  }

  companion object : IMarshaller<CodeStylePageContent> {
    /**
     * Options are polymorphic: each element keeps its concrete type, so any CodeStyleOptionBase
     * subtype reads back.
     */
    private val optionsSerializer = AbstractPolymorphic(CodeStyleOptionBase).list()
    override val _type: KClass<CodeStylePageContent> = CodeStylePageContent::class
    override val id: RdId get() = RdId.Null.mix("CodeStylePageContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CodeStylePageContent {
      val id = RdId.read(buffer)
      // Only options, showAutoDetectButton and the tip text travel here. The other constructor
      // parameters take their defaults, and their reactive state arrives through the binding.
      return CodeStylePageContent(optionsSerializer.read(ctx, buffer), showAutoDetectButton = buffer.readBoolean(),
                                  autoDetectAndConfigureFormattingTip = buffer.readString()).also { it.identify(ReadEntityIdentities, id) }
    }

    /**
     * Writes the three constant fields after the id; selectedOption, the tip flag and the
     * notification are not serialized here.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CodeStylePageContent) {
      value.rdid.write(buffer)
      optionsSerializer.write(ctx, buffer, value.options)
      buffer.writeBoolean(value.showAutoDetectButton)
      buffer.writeString(value.autoDetectAndConfigureFormattingTip)
    }
  }
}

/** The sample code of a code-style page, formatted by the backend with the options as edited. */
class CodeStylePreview private constructor(private val _text: RdOptionalProperty<String>) : RdBindableBase() {
  /**
   * text starts with nothing set until a value is set on either side after binding.
   */
  constructor() : this(RdOptionalProperty(FrameworkMarshallers.String))

  val text: IOptProperty<String> get() = _text

  init {
    bindableChildren.add("text" to _text)
  }

  /**
   * A clone starts without text.
   */
  override fun deepClone() = CodeStylePreview()
}

/** Tells that an .editorconfig file overrides options of the page; its help and edit links answer on the signals. */
class CodeStyleEditorConfigNotification private constructor(
  val message: String,
  val shouldShowEditorConfigEditLink: Boolean,
  private val _navigateToHelp: RdSignal<Unit>,
  private val _editEditorConfig: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * Fresh signals for the two links; init registers them as children so they bind with the
   * notification.
   */
  constructor(message: String, shouldShowEditorConfigEditLink: Boolean) :
    this(message, shouldShowEditorConfigEditLink, RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  val navigateToHelp: ISignal<Unit> get() = _navigateToHelp
  val editEditorConfig: ISignal<Unit> get() = _editEditorConfig

  init {
    bindableChildren.add("navigateToHelp" to _navigateToHelp)
    bindableChildren.add("editEditorConfig" to _editEditorConfig)
  }

  override fun deepClone() = CodeStyleEditorConfigNotification(message, shouldShowEditorConfigEditLink)

  /**
   * An ISerializer rather than an IMarshaller, so it has no id of its own; CodeStylePageContent
   * uses it through its nullable wrapper.
   */
  companion object : ISerializer<CodeStyleEditorConfigNotification> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CodeStyleEditorConfigNotification {
      // After the id come the message, then the link flag, in the order write puts them.
      val id = RdId.read(buffer)
      return CodeStyleEditorConfigNotification(buffer.readString(), buffer.readBoolean()).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CodeStyleEditorConfigNotification) {
      value.rdid.write(buffer)
      buffer.writeString(value.message)
      buffer.writeBoolean(value.shouldShowEditorConfigEditLink)
    }
  }
}
