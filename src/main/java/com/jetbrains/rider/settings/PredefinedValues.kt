package com.jetbrains.rider.settings

import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rd.ide.model.DoubleValue
import com.jetbrains.rd.ide.model.IntegerValue
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.LineSeparatorKind
import com.jetbrains.rd.ide.model.LongValue
import com.jetbrains.rd.ide.model.NullValue
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.StringValue

/** The settings path of a backend setting, written as "Section/Sub/Name". */
fun key(path: String): KeyPathComponents = KeyPathComponents(path)

/** A frontend value as the backend's settings value: enums go by name, other objects by their text. */
fun Any?.asPredefinedType(): PredefinedValue = when (this) {
  null -> NullValue()
  is PredefinedValue -> this
  is Boolean -> BooleanValue(this)
  is Int -> IntegerValue(this)
  is Long -> LongValue(this)
  is Double -> DoubleValue(this)
  is Enum<*> -> StringValue(name)
  else -> StringValue(toString())
}

/** A line separator ("\n", "\r\n", "\r") as the model's kind; any other text is taken as LF. */
fun String.asLineSeparatorValue(): LineSeparatorKind = when (this) {
  "\r\n" -> LineSeparatorKind.CRLF
  "\r" -> LineSeparatorKind.CR
  else -> LineSeparatorKind.LF
}
