// Stand-in for the host's protocol models of the bindable UI: controls the backend describes and the front end builds.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

/** A control the backend describes (a view model of its own, which the view registry wraps). */
abstract class BeControl : RdBindableBase(), com.jetbrains.ide.model.popups.ProtoViewModel {
  private val enabledHere = com.jetbrains.rd.util.reactive.Property(true)

  /** Whether the user can work the control; the backend may change it while the control is shown. */
  open val enabled: com.jetbrains.rd.util.reactive.IProperty<Boolean> get() = enabledHere

  companion object : IAbstractDeclaration<BeControl> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BeControl =
      throw IllegalStateException("Unknown control type $unknownId")
  }
}

/** A text, which the backend may change while the control is shown. */
class BeRichText private constructor(private val _text: RdOptionalProperty<String>) : BeControl() {
  constructor(text: String? = null) : this(RdOptionalProperty(FrameworkMarshallers.String)) {
    if (text != null) _text.set(text)
  }

  val text: IOptProperty<String> get() = _text

  init {
    bindableChildren.add("text" to _text)
  }

  override fun deepClone() = BeRichText(_text.valueOrNull)

  companion object : IMarshaller<BeRichText> {
    override val _type: KClass<BeRichText> = BeRichText::class
    override val id: RdId get() = RdId.Null.mix("BeRichText")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeRichText = BeRichText().withId(RdId.read(buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeRichText) = value.rdid.write(buffer)
  }
}

enum class ValidationStates { validationPassed, validationWarning, validationError }

/** How the backend judged a control's value. */
data class ValidationResult(val state: ValidationStates, val resultMessage: String) {
  companion object : IMarshaller<ValidationResult> {
    override val _type: KClass<ValidationResult> = ValidationResult::class
    override val id: RdId get() = RdId.Null.mix("ValidationResult")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ValidationResult(ValidationStates.values()[buffer.readInt()], buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ValidationResult) {
      buffer.writeInt(value.state.ordinal)
      buffer.writeString(value.resultMessage)
    }
  }
}

/** A text box: its text goes both ways; the backend judges each text and answers with [validationResult]. */
class BeTextBox private constructor(
  private val _text: RdOptionalProperty<String>,
  private val _validationResult: RdOptionalProperty<ValidationResult>
) : BeControl() {
  constructor(text: String? = null) : this(RdOptionalProperty(FrameworkMarshallers.String), RdOptionalProperty(ValidationResult)) {
    if (text != null) _text.set(text)
  }

  val text: IOptProperty<String> get() = _text
  val validationResult: IOptProperty<ValidationResult> get() = _validationResult

  init {
    bindableChildren.add("text" to _text)
    bindableChildren.add("validationResult" to _validationResult)
  }

  override fun deepClone() = BeTextBox(_text.valueOrNull)

  companion object : IMarshaller<BeTextBox> {
    override val _type: KClass<BeTextBox> = BeTextBox::class
    override val id: RdId get() = RdId.Null.mix("BeTextBox")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeTextBox = BeTextBox().withId(RdId.read(buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeTextBox) = value.rdid.write(buffer)
  }
}

/** The backend-described control (and the control enclosing it) an action's context is in. */
data class BeControlConstant(val enclosingControlId: String?, val controlId: String?) : com.jetbrains.rd.ide.model.RdDataConstant()
