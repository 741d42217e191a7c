/*
 * Holds the persisted .NET folding options and serves them as an application-wide service stored
 * in editor.codeinsight.xml. Options are declared through delegates from the base class:
 * foldingCheckBox options with fixed defaults, read-only options whose default suppliers read the
 * platform's CodeFoldingSettings or XmlFoldingSettings, and the two case-section flags that the
 * option provider combines with includeBreakCheckboxState. Persistence works by returning the
 * object itself as its state and copying loaded values back onto it.
 */
package com.jetbrains.rider.settings.foldings.impl

import com.intellij.application.options.editor.XmlFoldingSettings
import com.intellij.codeInsight.folding.CodeFoldingSettings
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.application
import com.intellij.util.xmlb.XmlSerializerUtil
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings

@State(name = "RiderDefaultCodeFoldingSettings", storages = [Storage("editor.codeinsight.xml")])
class RiderDefaultCodeFoldingSettings : RiderCodeFoldingSettings(),
    PersistentStateComponent<RiderDefaultCodeFoldingSettings> {
    var collapseRegions by foldingCheckBox(
        ReSharperAttributesIds.PREPROCESSOR_REGIONS_FOLDING,
        RdClientDotnetBundle.message("folding.preprocessor.regions"),
        true
    )

    var collapseComments by foldingCheckBox(
        ReSharperAttributesIds.COMMENTS_FOLDING,
        RdClientDotnetBundle.message("folding.comments"),
        false
    )
    var collapseAttributes by foldingCheckBox(
        ReSharperAttributesIds.NET_ATTRIBUTES_FOLDING,
        RdClientDotnetBundle.message("folding.attributes"),
        false
    )

    /**
     * Declared val, so these options cannot be set through this class.
     */
    val collapseHeaders by delegatedFoldingOption("ReSharper File Header Folding", ::collapseFileHeaderDefault)
    val collapseImports by delegatedFoldingOption(ReSharperAttributesIds.IMPORTS_FOLDING, ::collapseImportsDefault)
    val collapseDocComments by delegatedFoldingOption(ReSharperAttributesIds.DOC_COMMENTS_FOLDING, ::collapseDocCommentsDefault)
    val collapseMethods by delegatedFoldingOption(ReSharperAttributesIds.METHODS_FOLDING, ::collapseMethodsDefault)
    val collapseTags by delegatedFoldingOption(ReSharperAttributesIds.TAGS_FOLDING, ::collapseTagsDefault)

    var collapseCaseSections by customPresentationFoldingOption(ReSharperAttributesIds.CASE_SECTION_FOLDING, false)
    var collapseCaseSectionBodies by customPresentationFoldingOption(ReSharperAttributesIds.CASE_SECTION_BODY_FOLDING, false)

    /**
     * A plain property rather than a folding option, it records which case-section flag the option
     * provider sets and is saved with the rest of the state.
     */
    var includeBreakCheckboxState = false

    override fun getState() = this

    /**
     * Copies the loaded bean's properties onto this instance, so references already handed out by
     * getInstance see the loaded values.
     */
    override fun loadState(state: RiderDefaultCodeFoldingSettings) {
        XmlSerializerUtil.copyBean(state, this)
    }

    companion object {
        /**
         * Resolved once on first access, and throws IllegalStateException if the service is not
         * registered on the application.
         */
        @get:JvmName("lazyInstance") private val instance by lazy {
            val container: ComponentManager = application
            container.getService(RiderDefaultCodeFoldingSettings::class.java)
                ?: throw IllegalStateException("Service ${RiderDefaultCodeFoldingSettings::class.java} not found in container $container")
        }
        fun getInstance() = instance

        private fun collapseFileHeaderDefault() = CodeFoldingSettings.getInstance().COLLAPSE_FILE_HEADER
        private fun collapseImportsDefault() = CodeFoldingSettings.getInstance().COLLAPSE_IMPORTS
        private fun collapseDocCommentsDefault() = CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS
        private fun collapseMethodsDefault() = CodeFoldingSettings.getInstance().COLLAPSE_METHODS
        private fun collapseTagsDefault() = XmlFoldingSettings.getInstance().isCollapseXmlTags
    }
}
