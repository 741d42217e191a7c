// Stand-in for the RPC UI layer's provider of the backend-described control a data context is in.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rd.ide.model.RdDataConstant

object BeControlsConstantProvider {
  /** The constants of the controls a component belongs to, put in its data context by the views of those controls. */
  @JvmField val dataId: DataKey<List<RdDataConstant>> = DataKey.create("BeControlsConstants")
}
