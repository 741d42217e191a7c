/*
 * Holds one editor flag as a persistent settings component saved per client in editor.xml; the
 * platform serializes the object itself through getState and restores it through loadState.
 */
package com.jetbrains.rider.editors.inlineDoc.configurable

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@State(
  name = "RiderEditorSettings",
  storages = [Storage("editor.xml")],
  perClient = true,
  category = SettingsCategory.CODE
)
class RiderEditorSettingsExternalizable : PersistentStateComponent<RiderEditorSettingsExternalizable> {

    companion object {
        @JvmStatic
        fun getInstance() = service<RiderEditorSettingsExternalizable>()
    }

    /**
     * Stays false until loadState copies in a stored value.
     */
    var calculateRenderedDocCommentsInNormalEditors = false

    override fun getState() = this

    /**
     * Copies fields into this instance instead of replacing it, so callers holding getInstance see
     * restored values.
     */
    override fun loadState(state: RiderEditorSettingsExternalizable) = XmlSerializerUtil.copyBean(state, this)
}
