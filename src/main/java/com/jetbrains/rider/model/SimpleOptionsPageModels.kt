/*
 * Describes the option pages the backend builds and the front end shows: single options (check
 * box, number, text, combo, path chooser, radio group, string list, file list, side-by-side pair,
 * backend-described control) and three page contents that hold them. Every option shares a header
 * (wire id, indent, enabled, visible), written by SimpleOption.write and read back by
 * SimpleOption.read. Each subclass marshaller writes its own fields after that header and reads
 * them in the same order. Options and pages are bindable, so their reactive parts are bound as
 * children under fixed names. Nested options and pages go through polymorphic serializers, which
 * find their marshallers among those that registerSimpleOptionsPageTypes registers.
 */
package com.jetbrains.rider.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/**
 * Builds a Boolean property that starts with the given value, so enabled and visible start true
 * unless a caller passes otherwise.
 */
private fun bool(value: Boolean) = RdProperty(value, FrameworkMarshallers.Bool)
/**
 * Builds an optional property that stays unset until one side sets a value.
 */
private fun <T : Any> opt(serializer: com.jetbrains.rd.framework.ISerializer<T>) = RdOptionalProperty(serializer)
private val stringList = FrameworkMarshallers.String.list()
/**
 * Reads the presence flag that writeNullable puts first, then the string only when the flag says
 * one follows.
 */
private fun AbstractBuffer.readNullableString(): String? = readNullable { readString() }
private fun AbstractBuffer.writeNullableString(value: String?) = writeNullable(value) { writeString(it) }

/** The parts every option has: its indent, whether it is enabled, whether it is shown. */
class SimpleOptionParts(val indent: Int, val enabled: RdProperty<Boolean> = bool(true), val visible: RdProperty<Boolean> = bool(true))

/** One option of a simple options page that the backend describes. */
abstract class SimpleOption(parts: SimpleOptionParts) : RdBindableBase() {
  /**
   * Plain value set at construction and sent once in the header; it is not reactive, so changing
   * it after sending does not reach the other side.
   */
  val indent: Int = parts.indent
  private val _enabled = parts.enabled
  private val _visible = parts.visible
  val enabled: IProperty<Boolean> get() = _enabled
  val visible: IProperty<Boolean> get() = _visible

  /** The parts of a clone: the same indent and the current enabled and visible values. */
  protected fun cloneParts() = SimpleOptionParts(indent, _enabled.deepClone(), _visible.deepClone())

  /**
   * The superclass init runs before any subclass init, so enabled and visible are always the first
   * two children.
   */
  init {
    bindableChildren.add("enabled" to _enabled)
    bindableChildren.add("visible" to _visible)
  }

  /**
   * An unknown option type throws here instead of being skipped, so both sides must register the
   * same option marshallers.
   */
  companion object : IAbstractDeclaration<SimpleOption> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): SimpleOption =
      throw IllegalStateException("Unknown simple option type $unknownId")

    /**
     * Reads the shared header (wire id, indent, enabled, visible), then lets make build the
     * subclass, which reads its own fields from the same buffer. The id is stamped only after make
     * returns, when all the children the id must reach already exist. Example: for a
     * BoolOptionItem the buffer holds id, indent, enabled, visible, then text, tooltip and
     * isChecked.
     */
    internal inline fun <T : SimpleOption> read(ctx: SerializationCtx, buffer: AbstractBuffer, make: (SimpleOptionParts) -> T): T {
      val id = RdId.read(buffer)
      val parts = SimpleOptionParts(buffer.readInt(), RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool))
      return make(parts).also { it.identify(ReadEntityIdentities, id) }
    }

    /**
     * Writes the header that read above expects; every subclass write calls this before its own
     * fields.
     */
    internal fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SimpleOption) {
      value.rdid.write(buffer)
      buffer.writeInt(value.indent)
      RdProperty.write(ctx, buffer, value._enabled)
      RdProperty.write(ctx, buffer, value._visible)
    }
  }
}

/**
 * These serializers write a type id before the payload, and on read they pick the registered
 * marshaller for that id, so nested options and pages can be any registered subtype.
 */
private val simpleOptionSerializer = AbstractPolymorphic(SimpleOption)
private val beControlSerializer = AbstractPolymorphic(BeControl)
private val pageContentSerializer = AbstractPolymorphic(OptionsPageContentBase)

/** A check box. */
class BoolOptionItem private constructor(parts: SimpleOptionParts, val text: String, val toolTip: String?, private val _isChecked: RdProperty<Boolean>) : SimpleOption(parts) {
  // The check box starts unchecked, enabled and visible.
  constructor(text: String, toolTip: String? = null, indent: Int = 0) : this(SimpleOptionParts(indent), text, toolTip, bool(false))

  val isChecked: IProperty<Boolean> get() = _isChecked

  init {
    bindableChildren.add("isChecked" to _isChecked)
  }

  // The copy keeps the current checked, enabled and visible values but is a separate object graph.
  override fun deepClone() = BoolOptionItem(cloneParts(), text, toolTip, _isChecked.deepClone())

  companion object : IMarshaller<BoolOptionItem> {
    override val _type: KClass<BoolOptionItem> = BoolOptionItem::class
    // The wire id is mixed from this exact string. The other side must mix the same string, so
    // renaming it changes the type's id on the wire.
    override val id: RdId get() = RdId.Null.mix("BoolOptionItem")
    // After the header come the text, the nullable tooltip and the checked property, the order
    // write uses.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      BoolOptionItem(it, buffer.readString(), buffer.readNullableString(), RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BoolOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.text)
      buffer.writeNullableString(value.toolTip)
      RdProperty.write(ctx, buffer, value._isChecked)
    }
  }
}

/** A number in [minValue, maxValue] chosen by steps of [step], between two captions. */
class IntOptionItem private constructor(
  parts: SimpleOptionParts, val prefixCaption: String, val postfixCaption: String, val minValue: Int, val maxValue: Int, val step: Int,
  val toolTip: String?, private val _value: RdOptionalProperty<Int>
) : SimpleOption(parts) {
  /**
   * value starts unset. This class does not clamp a value to the range from minValue to maxValue
   * or round it to step; those are only sent along with the option.
   */
  constructor(prefixCaption: String, postfixCaption: String, minValue: Int, maxValue: Int, step: Int, toolTip: String? = null, indent: Int = 0) :
    this(SimpleOptionParts(indent), prefixCaption, postfixCaption, minValue, maxValue, step, toolTip, opt(FrameworkMarshallers.Int))

  val value: IOptProperty<Int> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = IntOptionItem(cloneParts(), prefixCaption, postfixCaption, minValue, maxValue, step, toolTip, _value.deepClone())

  companion object : IMarshaller<IntOptionItem> {
    override val _type: KClass<IntOptionItem> = IntOptionItem::class
    override val id: RdId get() = RdId.Null.mix("IntOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // The three ints are read as minValue, maxValue and step, in that order. For example, the
      // write sequence 0, 100, 5 is read back as a range from 0 to 100 in steps of 5.
      IntOptionItem(it, buffer.readString(), buffer.readString(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readNullableString(),
                    RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IntOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.prefixCaption)
      buffer.writeString(value.postfixCaption)
      buffer.writeInt(value.minValue)
      buffer.writeInt(value.maxValue)
      buffer.writeInt(value.step)
      buffer.writeNullableString(value.toolTip)
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}

/** A text field with a label. */
class StringOptionItem private constructor(parts: SimpleOptionParts, val text: String, val toolTip: String?, private val _value: RdOptionalProperty<String>) : SimpleOption(parts) {
  /**
   * The text field starts with no value.
   */
  constructor(text: String, toolTip: String? = null, indent: Int = 0) : this(SimpleOptionParts(indent), text, toolTip, opt(FrameworkMarshallers.String))

  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = StringOptionItem(cloneParts(), text, toolTip, _value.deepClone())

  companion object : IMarshaller<StringOptionItem> {
    override val _type: KClass<StringOptionItem> = StringOptionItem::class
    override val id: RdId get() = RdId.Null.mix("StringOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      StringOptionItem(it, buffer.readString(), buffer.readNullableString(), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: StringOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.text)
      buffer.writeNullableString(value.toolTip)
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}

/** A text; a header one opens a group of the options after it. */
class RichTextOptionItem private constructor(parts: SimpleOptionParts, val text: String, val isHeader: Boolean) : SimpleOption(parts) {
  /**
   * A rich text has no reactive parts, so its only children are enabled and visible.
   */
  constructor(text: String, isHeader: Boolean = false, indent: Int = 0) : this(SimpleOptionParts(indent), text, isHeader)

  override fun deepClone() = RichTextOptionItem(cloneParts(), text, isHeader)

  companion object : IMarshaller<RichTextOptionItem> {
    override val _type: KClass<RichTextOptionItem> = RichTextOptionItem::class
    override val id: RdId get() = RdId.Null.mix("RichTextOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) { RichTextOptionItem(it, buffer.readString(), buffer.readBoolean()) }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RichTextOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.text)
      buffer.writeBoolean(value.isHeader)
    }
  }
}

/** A choice among [possibleValues]; when the chosen one leaves the list, the first starting with [fallbackPrefix] is taken. */
class ComboOptionItem private constructor(
  parts: SimpleOptionParts, val prefix: String, val suffix: String, val suffixUrl: String?, val fallbackPrefix: String, val tooltip: String?,
  private val _possibleValues: RdOptionalProperty<List<String>>, private val _value: RdOptionalProperty<String>
) : SimpleOption(parts) {
  /**
   * Both the list of choices and the chosen value start unset, so the front end has nothing to
   * show until the backend sets them.
   */
  constructor(prefix: String, suffix: String, suffixUrl: String? = null, fallbackPrefix: String = "", tooltip: String? = null, indent: Int = 0) :
    this(SimpleOptionParts(indent), prefix, suffix, suffixUrl, fallbackPrefix, tooltip, opt(stringList), opt(FrameworkMarshallers.String))

  val possibleValues: IOptProperty<List<String>> get() = _possibleValues
  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("possibleValues" to _possibleValues)
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = ComboOptionItem(cloneParts(), prefix, suffix, suffixUrl, fallbackPrefix, tooltip, _possibleValues.deepClone(), _value.deepClone())

  companion object : IMarshaller<ComboOptionItem> {
    override val _type: KClass<ComboOptionItem> = ComboOptionItem::class
    override val id: RdId get() = RdId.Null.mix("ComboOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // Order: prefix, suffix, the nullable suffix link, fallbackPrefix, the nullable tooltip, the
      // choices, then the value.
      ComboOptionItem(it, buffer.readString(), buffer.readString(), buffer.readNullableString(), buffer.readString(), buffer.readNullableString(),
                      RdOptionalProperty.read(ctx, buffer, stringList), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ComboOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.prefix)
      buffer.writeString(value.suffix)
      buffer.writeNullableString(value.suffixUrl)
      buffer.writeString(value.fallbackPrefix)
      buffer.writeNullableString(value.tooltip)
      RdOptionalProperty.write(ctx, buffer, value._possibleValues)
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}

/**
 * Sent as its ordinal, so reordering or inserting entries changes what an existing number on the
 * wire means.
 */
enum class PathChooserType { File, Folder }

/** A path typed or chosen; the backend judges it ([valid]) and takes a chosen one through [setNewPath]. */
class PathChooserOptionItem private constructor(
  parts: SimpleOptionParts, val pathType: PathChooserType, val canReset: Boolean, private val _path: RdOptionalProperty<String>,
  private val _valid: RdProperty<Boolean>, private val _toolTip: RdOptionalProperty<String>, private val _setNewPath: RdSignal<String>,
  private val _reset: RdSignal<Unit>
) : SimpleOption(parts) {
  /**
   * A new chooser counts as valid and has no path or tooltip.
   */
  constructor(pathType: PathChooserType, canReset: Boolean, indent: Int = 0) :
    this(SimpleOptionParts(indent), pathType, canReset, opt(FrameworkMarshallers.String), bool(true), opt(FrameworkMarshallers.String),
         RdSignal(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.Void))

  val path: IOptProperty<String> get() = _path
  val valid: IProperty<Boolean> get() = _valid
  val toolTip: IOptProperty<String> get() = _toolTip
  val setNewPath: ISignal<String> get() = _setNewPath
  val reset: ISignal<Unit> get() = _reset

  init {
    bindableChildren.add("path" to _path)
    bindableChildren.add("valid" to _valid)
    bindableChildren.add("toolTip" to _toolTip)
    bindableChildren.add("setNewPath" to _setNewPath)
    bindableChildren.add("reset" to _reset)
  }

  /**
   * Only the state properties are cloned; the two signals are new, since a signal stores no value
   * to copy.
   */
  override fun deepClone() = PathChooserOptionItem(cloneParts(), pathType, canReset, _path.deepClone(), _valid.deepClone(), _toolTip.deepClone(),
    RdSignal(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.Void))

  companion object : IMarshaller<PathChooserOptionItem> {
    override val _type: KClass<PathChooserOptionItem> = PathChooserOptionItem::class
    override val id: RdId get() = RdId.Null.mix("PathChooserOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // The type is looked up by ordinal, so a number outside the enum's range throws. The two
      // signals are made fresh here because write never sends them.
      PathChooserOptionItem(it, PathChooserType.entries[buffer.readInt()], buffer.readBoolean(), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String),
                            RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String),
                            RdSignal(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.Void))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PathChooserOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      // Writes the ordinal, for example 1 for Folder.
      buffer.writeInt(value.pathType.ordinal)
      buffer.writeBoolean(value.canReset)
      RdOptionalProperty.write(ctx, buffer, value._path)
      RdProperty.write(ctx, buffer, value._valid)
      RdOptionalProperty.write(ctx, buffer, value._toolTip)
    }
  }
}

/** One radio button of a [RadioButtonOptionItem], with the lines shown under it. */
class RadioButtonItem private constructor(val label: String, val subItems: List<String>, private val _isEnabled: RdProperty<Boolean>, private val _isChecked: RdOptionalProperty<Boolean>) : RdBindableBase() {
  /**
   * A button starts enabled, with its checked state unset.
   */
  constructor(label: String, subItems: List<String> = emptyList()) : this(label, subItems, bool(true), opt(FrameworkMarshallers.Bool))

  val isEnabled: IProperty<Boolean> get() = _isEnabled
  val isChecked: IOptProperty<Boolean> get() = _isChecked

  init {
    bindableChildren.add("isEnabled" to _isEnabled)
    bindableChildren.add("isChecked" to _isChecked)
  }

  override fun deepClone() = RadioButtonItem(label, subItems, _isEnabled.deepClone(), _isChecked.deepClone())

  companion object : IMarshaller<RadioButtonItem> {
    override val _type: KClass<RadioButtonItem> = RadioButtonItem::class
    override val id: RdId get() = RdId.Null.mix("RadioButtonItem")
    // This read does not go through SimpleOption.read, because a radio button is not an option:
    // its own id comes first, followed only by the label, sub-items, enabled and checked.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RadioButtonItem {
      val id = RdId.read(buffer)
      return RadioButtonItem(buffer.readString(), stringList.read(ctx, buffer), RdProperty.read(ctx, buffer, FrameworkMarshallers.Bool),
                             RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RadioButtonItem) {
      value.rdid.write(buffer)
      buffer.writeString(value.label)
      stringList.write(ctx, buffer, value.subItems)
      RdProperty.write(ctx, buffer, value._isEnabled)
      RdOptionalProperty.write(ctx, buffer, value._isChecked)
    }
  }
}

/** A group of radio buttons under a label (a check box when [isCheckBoxVisible]). */
class RadioButtonOptionItem private constructor(
  parts: SimpleOptionParts, val labelText: String, val labelHelp: String, val buttons: List<RadioButtonItem>,
  private val _isCheckBoxVisible: RdOptionalProperty<Boolean>, private val _isChecked: RdOptionalProperty<Boolean>
) : SimpleOption(parts) {
  constructor(labelText: String, labelHelp: String, buttons: List<RadioButtonItem>, indent: Int = 0) :
    this(SimpleOptionParts(indent), labelText, labelHelp, buttons, opt(FrameworkMarshallers.Bool), opt(FrameworkMarshallers.Bool))

  val isCheckBoxVisible: IOptProperty<Boolean> get() = _isCheckBoxVisible
  val isChecked: IOptProperty<Boolean> get() = _isChecked

  init {
    bindableChildren.add("isCheckBoxVisible" to _isCheckBoxVisible)
    bindableChildren.add("isChecked" to _isChecked)
    // Buttons are bound under index-based names, so a button's wire identity depends on its
    // position in the list.
    buttons.forEachIndexed { i, button -> bindableChildren.add("buttons[$i]" to button) }
  }

  /**
   * Each button is cloned, so the copy binds its own buttons and not this option's.
   */
  override fun deepClone() = RadioButtonOptionItem(cloneParts(), labelText, labelHelp, buttons.map { it.deepClone() }, _isCheckBoxVisible.deepClone(),
    _isChecked.deepClone())

  companion object : IMarshaller<RadioButtonOptionItem> {
    override val _type: KClass<RadioButtonOptionItem> = RadioButtonOptionItem::class
    override val id: RdId get() = RdId.Null.mix("RadioButtonOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // Buttons are read through RadioButtonItem's marshaller directly, one per entry, with no
      // per-button type id; this matches the writeList in write.
      RadioButtonOptionItem(it, buffer.readString(), buffer.readString(), buffer.readList { RadioButtonItem.read(ctx, buffer) },
                            RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RadioButtonOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.labelText)
      buffer.writeString(value.labelHelp)
      buffer.writeList(value.buttons) { RadioButtonItem.write(ctx, buffer, it) }
      RdOptionalProperty.write(ctx, buffer, value._isCheckBoxVisible)
      RdOptionalProperty.write(ctx, buffer, value._isChecked)
    }
  }
}

/** A list of strings the user adds to, edits and removes from; each change sets [items] whole. */
class StringSetOptionItem private constructor(parts: SimpleOptionParts, val title: String, private val _items: RdOptionalProperty<List<String>>) : SimpleOption(parts) {
  /**
   * The list starts unset, not empty.
   */
  constructor(title: String, indent: Int = 0) : this(SimpleOptionParts(indent), title, opt(stringList))

  val items: IOptProperty<List<String>> get() = _items

  init {
    bindableChildren.add("items" to _items)
  }

  override fun deepClone() = StringSetOptionItem(cloneParts(), title, _items.deepClone())

  companion object : IMarshaller<StringSetOptionItem> {
    override val _type: KClass<StringSetOptionItem> = StringSetOptionItem::class
    override val id: RdId get() = RdId.Null.mix("StringSetOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      StringSetOptionItem(it, buffer.readString(), RdOptionalProperty.read(ctx, buffer, stringList))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: StringSetOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.title)
      RdOptionalProperty.write(ctx, buffer, value._items)
    }
  }
}

/** Two options side by side. */
class TwoSidedOptionItem private constructor(parts: SimpleOptionParts, val leftItem: SimpleOption, val rightItem: SimpleOption) : SimpleOption(parts) {
  constructor(leftItem: SimpleOption, rightItem: SimpleOption, indent: Int = 0) : this(SimpleOptionParts(indent), leftItem, rightItem)

  init {
    // Both nested options are bound as children, so their properties are reached through this
    // option.
    bindableChildren.add("leftItem" to leftItem)
    bindableChildren.add("rightItem" to rightItem)
  }

  /**
   * Each side is cloned through its own deepClone and cast back to SimpleOption.
   */
  override fun deepClone() = TwoSidedOptionItem(cloneParts(), leftItem.deepClone() as SimpleOption, rightItem.deepClone() as SimpleOption)

  companion object : IMarshaller<TwoSidedOptionItem> {
    override val _type: KClass<TwoSidedOptionItem> = TwoSidedOptionItem::class
    override val id: RdId get() = RdId.Null.mix("TwoSidedOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // Left is read before right, each with its type id, so each side may be any registered
      // option type.
      TwoSidedOptionItem(it, simpleOptionSerializer.read(ctx, buffer), simpleOptionSerializer.read(ctx, buffer))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TwoSidedOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      simpleOptionSerializer.write(ctx, buffer, value.leftItem)
      simpleOptionSerializer.write(ctx, buffer, value.rightItem)
    }
  }
}

/** A list of files and folders: the front end reports each path added or removed; a path is typed in [completionEditable]. */
class FileAndFolderSetOptionItem private constructor(
  parts: SimpleOptionParts, val title: String, private val _items: RdOptionalProperty<List<String>>, private val _add: RdSignal<String>,
  private val _remove: RdSignal<String>, private val _completionEditable: RdOptionalProperty<BeTextBox>
) : SimpleOption(parts) {
  /**
   * The add and remove signals carry one path each, while items holds the whole list.
   */
  constructor(title: String, indent: Int = 0) :
    this(SimpleOptionParts(indent), title, opt(stringList), RdSignal(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.String), opt(BeTextBox))

  val items: IOptProperty<List<String>> get() = _items
  val add: ISignal<String> get() = _add
  val remove: ISignal<String> get() = _remove
  val completionEditable: IOptProperty<BeTextBox> get() = _completionEditable

  init {
    bindableChildren.add("items" to _items)
    bindableChildren.add("add" to _add)
    bindableChildren.add("remove" to _remove)
    bindableChildren.add("completionEditable" to _completionEditable)
  }

  /**
   * As with the path chooser, only the state is cloned and the two signals are new.
   */
  override fun deepClone() = FileAndFolderSetOptionItem(cloneParts(), title, _items.deepClone(), RdSignal(FrameworkMarshallers.String),
    RdSignal(FrameworkMarshallers.String), _completionEditable.deepClone())

  companion object : IMarshaller<FileAndFolderSetOptionItem> {
    override val _type: KClass<FileAndFolderSetOptionItem> = FileAndFolderSetOptionItem::class
    override val id: RdId get() = RdId.Null.mix("FileAndFolderSetOptionItem")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) {
      // The add and remove signals are not on the wire, so read makes them fresh; the text box is
      // read after the item list, as write puts it.
      FileAndFolderSetOptionItem(it, buffer.readString(), RdOptionalProperty.read(ctx, buffer, stringList), RdSignal(FrameworkMarshallers.String),
                                 RdSignal(FrameworkMarshallers.String), RdOptionalProperty.read(ctx, buffer, BeTextBox))
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileAndFolderSetOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      buffer.writeString(value.title)
      RdOptionalProperty.write(ctx, buffer, value._items)
      RdOptionalProperty.write(ctx, buffer, value._completionEditable)
    }
  }
}

/** An option shown as a control the backend describes. */
class AutomationOptionItem private constructor(parts: SimpleOptionParts, val automation: BeControl) : SimpleOption(parts) {
  constructor(automation: BeControl, indent: Int = 0) : this(SimpleOptionParts(indent), automation)

  init {
    // The described control is bound as a child, so its own reactive parts are bound along with
    // this option.
    bindableChildren.add("automation" to automation)
  }

  override fun deepClone() = AutomationOptionItem(cloneParts(), automation.deepClone() as BeControl)

  companion object : IMarshaller<AutomationOptionItem> {
    override val _type: KClass<AutomationOptionItem> = AutomationOptionItem::class
    override val id: RdId get() = RdId.Null.mix("AutomationOptionItem")
    // The control goes through the polymorphic BeControl serializer, so its concrete type travels
    // with it.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SimpleOption.read(ctx, buffer) { AutomationOptionItem(it, beControlSerializer.read(ctx, buffer)) }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: AutomationOptionItem) {
      SimpleOption.write(ctx, buffer, value)
      beControlSerializer.write(ctx, buffer, value.automation)
    }
  }
}

/** A page made of simple options, one under another. */
class SimpleOptionsPageContent(val simpleOptions: List<SimpleOption>) : OptionsPageContentBase() {
  init {
    // Options are bound under index-based names in list order, so the page's children follow the
    // order in which the options are shown.
    simpleOptions.forEachIndexed { i, option -> bindableChildren.add("simpleOptions[$i]" to option) }
  }

  /**
   * Each option is cloned through its own deepClone, so the copy shares no bindable parts with
   * this page.
   */
  override fun deepClone() = SimpleOptionsPageContent(simpleOptions.map { it.deepClone() as SimpleOption })

  companion object : IMarshaller<SimpleOptionsPageContent> {
    override val _type: KClass<SimpleOptionsPageContent> = SimpleOptionsPageContent::class
    override val id: RdId get() = RdId.Null.mix("SimpleOptionsPageContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SimpleOptionsPageContent {
      val id = RdId.read(buffer)
      // Unlike options, a page has no shared header: its own id comes first, then the list of
      // options, each with its type id.
      return SimpleOptionsPageContent(buffer.readList { simpleOptionSerializer.read(ctx, buffer) }).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SimpleOptionsPageContent) {
      value.rdid.write(buffer)
      buffer.writeList(value.simpleOptions) { simpleOptionSerializer.write(ctx, buffer, it) }
    }
  }
}

/** A page made of other pages, one under another. */
class CompositeOptionsPageContent(val pages: List<OptionsPageContentBase>) : OptionsPageContentBase() {
  init {
    pages.forEachIndexed { i, page -> bindableChildren.add("pages[$i]" to page) }
  }

  override fun deepClone() = CompositeOptionsPageContent(pages.map { it.deepClone() as OptionsPageContentBase })

  companion object : IMarshaller<CompositeOptionsPageContent> {
    override val _type: KClass<CompositeOptionsPageContent> = CompositeOptionsPageContent::class
    override val id: RdId get() = RdId.Null.mix("CompositeOptionsPageContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CompositeOptionsPageContent {
      val id = RdId.read(buffer)
      // Each nested page is read polymorphically and may be composite itself, so reading recurses
      // until it reaches pages without nested pages.
      return CompositeOptionsPageContent(buffer.readList { pageContentSerializer.read(ctx, buffer) }).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CompositeOptionsPageContent) {
      value.rdid.write(buffer)
      buffer.writeList(value.pages) { pageContentSerializer.write(ctx, buffer, it) }
    }
  }
}

/** A page shown as a control the backend describes. */
class BeSimpleOptionsPageContent(val automation: BeControl) : OptionsPageContentBase() {
  init {
    bindableChildren.add("automation" to automation)
  }

  override fun deepClone() = BeSimpleOptionsPageContent(automation.deepClone() as BeControl)

  companion object : IMarshaller<BeSimpleOptionsPageContent> {
    override val _type: KClass<BeSimpleOptionsPageContent> = BeSimpleOptionsPageContent::class
    override val id: RdId get() = RdId.Null.mix("BeSimpleOptionsPageContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeSimpleOptionsPageContent {
      val id = RdId.read(buffer)
      // The page is only its id followed by the control, with the control's type id before it.
      return BeSimpleOptionsPageContent(beControlSerializer.read(ctx, buffer)).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeSimpleOptionsPageContent) {
      value.rdid.write(buffer)
      beControlSerializer.write(ctx, buffer, value.automation)
    }
  }
}

/** The types of simple options pages, registered with the settings model's. */
internal fun registerSimpleOptionsPageTypes(serializers: ISerializers) {
  // Registers all fourteen marshallers by their ids, so the polymorphic serializers above can find
  // a type from its id. RadioButtonItem is not among them because it is always read and written
  // directly, without a type id.
  for (m in listOf(BoolOptionItem, IntOptionItem, StringOptionItem, RichTextOptionItem, ComboOptionItem, PathChooserOptionItem, RadioButtonOptionItem,
                   StringSetOptionItem, TwoSidedOptionItem, FileAndFolderSetOptionItem, AutomationOptionItem, SimpleOptionsPageContent,
                   CompositeOptionsPageContent, BeSimpleOptionsPageContent)) serializers.register(m)
}
