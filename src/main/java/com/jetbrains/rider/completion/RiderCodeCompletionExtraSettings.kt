package com.jetbrains.rider.completion

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.application
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.OptionTag

/**
 * Application-level settings persisted to editor.codeinsight.xml; each OptionTag fixes the XML
 * key, so renaming a property keeps stored values only while the tag string stays the same.
 */
@State(name = "RiderCodeCompletionExtraSettings", storages = [Storage("editor.codeinsight.xml")], reportStatistic = true)
class RiderCodeCompletionExtraSettings : BaseState(), PersistentStateComponent<RiderCodeCompletionExtraSettings> {
    @get:OptionTag("parenthesesInsertType")
    var parenthesesInsertType by enum(ParenthesesInsertType.Both)
    @get:OptionTag("importItemsInBasicCompletion")
    var importItemsInBasicCompletion by property(true)
    @get:OptionTag("alwaysCompleteWithEnter")
    var alwaysCompleteWithEnter by property(true)
    @get:OptionTag("allowToCompleteWithWhitespace")
    var allowToCompleteWithWhitespace by property(true)
    @get:OptionTag("filterByEditorBrowsable")
    var filterByEditorBrowsable by enum(EditorBrowsableProcessingType.All)
    @get:OptionTag("showSignatures")
    var showSignatures by property(false)

    /**
     * The component is its own state, so the serializer writes the live fields directly.
     */
    override fun getState(): RiderCodeCompletionExtraSettings = this
    /**
     * Copies loaded values into this instance instead of replacing it, so holders of instance keep
     * seeing current settings.
     */
    override fun loadState(state: RiderCodeCompletionExtraSettings) = XmlSerializerUtil.copyBean(state, this)

    companion object {
        // Resolved once on first access; a missing registration throws here rather than returning
        // null.
        val instance: RiderCodeCompletionExtraSettings by lazy {
            application.getService(RiderCodeCompletionExtraSettings::class.java)
                ?: throw IllegalStateException("Service ${RiderCodeCompletionExtraSettings::class.java} not found in container $application")
        }
    }
}
