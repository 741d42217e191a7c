package com.jetbrains.rider.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase

// Protocol models of the backend's shell that a lightweight backend may serve too; the front end uses none of their
// members yet, only their kinds.

/** The backend's code formatter. */
class FormatterModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = FormatterModel
  override val serializationHash: Long get() = 7316247690152233109L
  override fun deepClone() = FormatterModel()
}

/** The layers the backend's settings are stored in. */
class LayersModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = LayersModel
  override val serializationHash: Long get() = -2742083517339816950L
  override fun deepClone() = LayersModel()
}

/** Helpers of the backend's settings pages. */
class SettingsHelperModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = SettingsHelperModel
  override val serializationHash: Long get() = 3470182950643126522L
  override fun deepClone() = SettingsHelperModel()
}
