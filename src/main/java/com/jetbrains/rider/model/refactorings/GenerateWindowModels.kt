/*
 * Describes the Generate dialog as rd protocol models: the backend puts a GenerateWindowModel into
 * the generateWindow property of a Solution extension, and the dialog's members, grouping headings
 * and options travel inside it. Each bindable type pairs a private constructor taking its reactive
 * parts with a public one that creates them empty, plus a companion marshaller whose read must
 * consume fields in exactly the order its write emits them. Options and icons are sent
 * polymorphically, so their concrete marshallers must be registered in the extension's serializer
 * owner before they can be read. Signals are never written to the buffer; every read and every
 * clone here builds new ones.
 */
package com.jetbrains.rider.model.refactorings

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.ShellIconModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/** The backend's requests for the Generate dialog: the window to show while it is set. */
class GenerateViewProviderModel private constructor(
  private val _generateWindow: RdProperty<GenerateWindowModel?>
) : RdExtBase() {
  /**
   * Registers the marshallers that polymorphic reads and writes look up by type id: the three
   * option kinds GenerateWindowModel.options may hold and the icon kinds an element or grouping
   * heading may carry. An option kind missing here cannot be read, and the read ends in
   * GenerateWindowOptionModel.readUnknownInstance throwing.
   */
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(GenerateWindowBoolOptionModel)
      serializers.register(GenerateWindowTextOptionModel)
      serializers.register(GenerateWindowComboOptionModel)
      serializers.register(FrontendIconModel)
      serializers.register(ShellIconModel)
      serializers.register(ImageSourceIconModel)
    }

    @JvmStatic
    fun create(lifetime: Lifetime, solution: Solution): GenerateViewProviderModel = GenerateViewProviderModel()

    const val serializationHash = -2618370552154330871L
  }
  override val serializersOwner: ISerializersOwner get() = GenerateViewProviderModel
  override val serializationHash: Long get() = GenerateViewProviderModel.serializationHash

  val generateWindow: IProperty<GenerateWindowModel?> get() = _generateWindow

  init {
    // Registering the property under this name makes it bind and unbind together with the
    // extension.
    bindableChildren.add("generateWindow" to _generateWindow)
  }

  /**
   * The property uses the nullable form of GenerateWindowModel's marshaller, so the initial null,
   * and any later null, can be written and read.
   */
  internal constructor() : this(RdProperty<GenerateWindowModel?>(null, GenerateWindowModel.nullable()))

  override fun print(printer: PrettyPrinter) {
    printer.print("GenerateViewProviderModel")
  }

  override fun deepClone(): GenerateViewProviderModel = GenerateViewProviderModel(
    _generateWindow.deepClonePolymorphic()
  )
}

/**
 * Looks the extension up on the Solution by its class and builds it with the internal constructor
 * only on first access, so every later access sees the same instance and its generateWindow value.
 */
val Solution.generateViewProviderModel get() = getOrCreateExtension(GenerateViewProviderModel::class) { GenerateViewProviderModel() }

/**
 * The Generate dialog: its members ([elements], grouped under [groupingObjects] by index), its [options], what
 * the user may do with the list, and the OK and Cancel the user's choice goes back with.
 */
class GenerateWindowModel private constructor(
  val title: String,
  val description: String,
  val elements: List<GenerateWindowElementModel>,
  val groupingObjects: List<GenerateWindowGroupingObjectModel>,
  val options: List<GenerateWindowOptionModel>,
  val allowSorting: Boolean,
  val allowGrouping: Boolean,
  val forceGrouping: Boolean,
  val allowMoving: Boolean,
  val canHaveDescriptions: Boolean,
  private val _okClicked: RdSignal<Unit>,
  private val _cancelClicked: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * The two signals are created here, so callers pass only data; read and deepClone go through
   * this constructor too and therefore always get new signals with no subscribers.
   */
  constructor(
    title: String, description: String, elements: List<GenerateWindowElementModel>,
    groupingObjects: List<GenerateWindowGroupingObjectModel>, options: List<GenerateWindowOptionModel>,
    allowSorting: Boolean, allowGrouping: Boolean, forceGrouping: Boolean, allowMoving: Boolean, canHaveDescriptions: Boolean
  ) : this(title, description, elements, groupingObjects, options, allowSorting, allowGrouping, forceGrouping, allowMoving,
    canHaveDescriptions, RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  val okClicked: ISignal<Unit> get() = _okClicked
  val cancelClicked: ISignal<Unit> get() = _cancelClicked

  init {
    // Each element and option is bound as a child under its index, e.g. the third element as
    // "elements[2]"; grouping objects are plain data and are not registered.
    elements.forEachIndexed { i, element -> bindableChildren.add("elements[$i]" to element) }
    options.forEachIndexed { i, option -> bindableChildren.add("options[$i]" to option) }
    bindableChildren.add("okClicked" to _okClicked)
    bindableChildren.add("cancelClicked" to _cancelClicked)
  }

  /**
   * Elements and options are cloned one by one, the options cast back to the option type the
   * constructor requires; groupingObjects is shared, its items being data-class values with
   * read-only properties.
   */
  override fun deepClone() = GenerateWindowModel(title, description, elements.map { it.deepClone() }, groupingObjects,
    options.map { it.deepClone() as GenerateWindowOptionModel }, allowSorting, allowGrouping, forceGrouping, allowMoving, canHaveDescriptions)

  companion object : IMarshaller<GenerateWindowModel> {
    override val _type: KClass<GenerateWindowModel> = GenerateWindowModel::class
    // The id is derived by mixing the type name into RdId.Null, so both sides compute the same id
    // as long as the name matches.
    override val id: RdId get() = RdId.Null.mix("GenerateWindowModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GenerateWindowModel {
      val rdid = RdId.read(buffer)
      // Kotlin evaluates arguments left to right, so the buffer is consumed in parameter order:
      // title, description, elements, grouping objects, options, then the five flags from
      // allowSorting to canHaveDescriptions. This must match write step by step or every later
      // field is misread; withId gives the new object the id the writer had.
      return GenerateWindowModel(buffer.readString(), buffer.readString(), buffer.readList { GenerateWindowElementModel.read(ctx, buffer) },
        buffer.readList { GenerateWindowGroupingObjectModel.read(ctx, buffer) },
        buffer.readList { ctx.serializers.readPolymorphic(ctx, buffer, GenerateWindowOptionModel) },
        buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()).withId(rdid)
    }

    // No signal state is written: okClicked and cancelClicked carry events only after binding, so
    // the buffer holds just the identity and the data.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeString(value.description)
      buffer.writeList(value.elements) { GenerateWindowElementModel.write(ctx, buffer, it) }
      buffer.writeList(value.groupingObjects) { GenerateWindowGroupingObjectModel.write(ctx, buffer, it) }
      // Options go through writePolymorphic, which records the concrete option type so the reader
      // can choose the matching registered marshaller; elements and grouping objects have a fixed
      // type and use their own marshallers directly.
      buffer.writeList(value.options) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
      // The flags follow in constructor order; all being plain booleans, reordering them here
      // without doing the same in read would swap their meanings silently.
      buffer.writeBoolean(value.allowSorting)
      buffer.writeBoolean(value.allowGrouping)
      buffer.writeBoolean(value.forceGrouping)
      buffer.writeBoolean(value.allowMoving)
      buffer.writeBoolean(value.canHaveDescriptions)
    }
  }
}

/**
 * A member the Generate dialog offers: its text and icon, the groups it is under (indices of the window's
 * grouping objects, outermost first), whether it is checked, where it stands in the list, its description
 * (asked for with [requestDescription]), and moves up or down.
 */
class GenerateWindowElementModel private constructor(
  val text: String,
  val icon: IconModel?,
  val groupingObjects: List<Int>,
  private val _enabled: RdOptionalProperty<Boolean>,
  private val _indexInList: RdOptionalProperty<Int>,
  private val _description: RdProperty<List<RichTextModel>?>,
  private val _requestDescription: RdOptionalProperty<Boolean>,
  private val _moveUp: RdSignal<Unit>,
  private val _moveDown: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * All four properties start without a value, except description, which starts as null; the two
   * signals are created fresh.
   */
  constructor(text: String, icon: IconModel? = null, groupingObjects: List<Int> = emptyList()) : this(text, icon, groupingObjects,
    RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.Int),
    RdProperty(null, RichTextModel.list().nullable()), RdOptionalProperty(FrameworkMarshallers.Bool),
    RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  /**
   * Optional properties have no value until set, so readers must handle the unset state rather
   * than assume false or 0.
   */
  val enabled: IOptProperty<Boolean> get() = _enabled
  val indexInList: IOptProperty<Int> get() = _indexInList
  val description: IProperty<List<RichTextModel>?> get() = _description
  val requestDescription: IOptProperty<Boolean> get() = _requestDescription
  val moveUp: ISignal<Unit> get() = _moveUp
  val moveDown: ISignal<Unit> get() = _moveDown

  init {
    bindableChildren.add("enabled" to _enabled)
    bindableChildren.add("indexInList" to _indexInList)
    bindableChildren.add("description" to _description)
    bindableChildren.add("requestDescription" to _requestDescription)
    bindableChildren.add("moveUp" to _moveUp)
    bindableChildren.add("moveDown" to _moveDown)
  }

  /**
   * Properties are cloned with their current values, but the move signals are rebuilt empty, so
   * subscriptions on the original do not carry over.
   */
  override fun deepClone() = GenerateWindowElementModel(text, icon, groupingObjects, _enabled.deepClone(), _indexInList.deepClone(),
    _description.deepClone(), _requestDescription.deepClone(), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  companion object : IMarshaller<GenerateWindowElementModel> {
    override val _type: KClass<GenerateWindowElementModel> = GenerateWindowElementModel::class
    override val id: RdId get() = RdId.Null.mix("GenerateWindowElementModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GenerateWindowElementModel {
      val rdid = RdId.read(buffer)
      // Reads in the order write emits: text, a nullable polymorphic icon, the group indices, then
      // the four properties with their values.
      return GenerateWindowElementModel(buffer.readString(), buffer.readNullable { ctx.serializers.readPolymorphic(ctx, buffer, IconModel) },
        buffer.readList { buffer.readInt() }, RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool),
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int), RdProperty.read(ctx, buffer, RichTextModel.list().nullable()),
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdSignal(FrameworkMarshallers.Void),
        RdSignal(FrameworkMarshallers.Void)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowElementModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.text)
      // writeNullable first marks whether an icon is present and only then writes it
      // polymorphically, so any registered IconModel subtype can be restored.
      buffer.writeNullable(value.icon) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
      // Group indices go as plain ints; they mean something only against the order of the window's
      // groupingObjects list, so that list must not be reordered on its own.
      buffer.writeList(value.groupingObjects) { buffer.writeInt(it) }
      // the member's values go with it, so the front end has them when it builds the tree
      RdOptionalProperty.write(ctx, buffer, value._enabled)
      RdOptionalProperty.write(ctx, buffer, value._indexInList)
      RdProperty.write(ctx, buffer, value._description)
      RdOptionalProperty.write(ctx, buffer, value._requestDescription)
    }
  }
}

/** A heading the Generate dialog groups its members under. */
data class GenerateWindowGroupingObjectModel(val text: String, val icon: IconModel? = null) {
  /**
   * No rdid is written or read: a grouping heading is a plain value, compared by text and icon
   * through the data class, not an entity bound to the protocol.
   */
  companion object : IMarshaller<GenerateWindowGroupingObjectModel> {
    override val _type: KClass<GenerateWindowGroupingObjectModel> = GenerateWindowGroupingObjectModel::class
    override val id: RdId get() = RdId.Null.mix("GenerateWindowGroupingObjectModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      GenerateWindowGroupingObjectModel(buffer.readString(), buffer.readNullable { ctx.serializers.readPolymorphic(ctx, buffer, IconModel) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowGroupingObjectModel) {
      buffer.writeString(value.text)
      buffer.writeNullable(value.icon) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
    }
  }
}

/** An option of the Generate dialog under its label: a check box, a text or a choice among strings. */
abstract class GenerateWindowOptionModel(val label: String) : RdBindableBase() {
  /**
   * Called when a polymorphic read meets an option type id with no registered marshaller; it
   * throws, so the whole GenerateWindowModel read fails.
   */
  companion object : IAbstractDeclaration<GenerateWindowOptionModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): GenerateWindowOptionModel =
      throw IllegalStateException("Unknown Generate option type $unknownId")
  }
}

/**
 * A check-box option whose value stays unset until either side sets it.
 */
class GenerateWindowBoolOptionModel private constructor(label: String, private val _value: RdOptionalProperty<Boolean>) : GenerateWindowOptionModel(label) {
  constructor(label: String) : this(label, RdOptionalProperty(FrameworkMarshallers.Bool))

  val value: IOptProperty<Boolean> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = GenerateWindowBoolOptionModel(label, _value.deepClone())

  companion object : IMarshaller<GenerateWindowBoolOptionModel> {
    override val _type: KClass<GenerateWindowBoolOptionModel> = GenerateWindowBoolOptionModel::class
    override val id: RdId get() = RdId.Null.mix("GenerateWindowBoolOptionModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GenerateWindowBoolOptionModel {
      val rdid = RdId.read(buffer)
      // Label first, then the property with its value, matching write.
      return GenerateWindowBoolOptionModel(buffer.readString(), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowBoolOptionModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.label)
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}

/**
 * A free-text option, laid out on the wire like the check-box option but with a string value.
 */
class GenerateWindowTextOptionModel private constructor(label: String, private val _value: RdOptionalProperty<String>) : GenerateWindowOptionModel(label) {
  constructor(label: String) : this(label, RdOptionalProperty(FrameworkMarshallers.String))

  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = GenerateWindowTextOptionModel(label, _value.deepClone())

  companion object : IMarshaller<GenerateWindowTextOptionModel> {
    override val _type: KClass<GenerateWindowTextOptionModel> = GenerateWindowTextOptionModel::class
    override val id: RdId get() = RdId.Null.mix("GenerateWindowTextOptionModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GenerateWindowTextOptionModel {
      val rdid = RdId.read(buffer)
      return GenerateWindowTextOptionModel(buffer.readString(), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowTextOptionModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.label)
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}

/**
 * A choice among options; value holds the chosen string itself, not its index.
 */
class GenerateWindowComboOptionModel private constructor(
  label: String,
  val options: List<String>,
  private val _value: RdOptionalProperty<String>
) : GenerateWindowOptionModel(label) {
  constructor(label: String, options: List<String>) : this(label, options, RdOptionalProperty(FrameworkMarshallers.String))

  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  /**
   * The list of choices is shared with the clone, not copied.
   */
  override fun deepClone() = GenerateWindowComboOptionModel(label, options, _value.deepClone())

  companion object : IMarshaller<GenerateWindowComboOptionModel> {
    override val _type: KClass<GenerateWindowComboOptionModel> = GenerateWindowComboOptionModel::class
    override val id: RdId get() = RdId.Null.mix("GenerateWindowComboOptionModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GenerateWindowComboOptionModel {
      val rdid = RdId.read(buffer)
      // Reads label, the list of choices, then the selected value, matching write.
      return GenerateWindowComboOptionModel(buffer.readString(), buffer.readList { buffer.readString() },
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.String)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GenerateWindowComboOptionModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.label)
      buffer.writeList(value.options) { buffer.writeString(it) }
      RdOptionalProperty.write(ctx, buffer, value._value)
    }
  }
}
