package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.ide.plugins.PluginUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.encoding.EncodingProjectManagerImpl
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.protocol.projectSessionOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly

open class SettingsSynchronizer(val session: ClientAppSession) {
    /**
     * Written only on the EDT by overrideReSharperSetting and read by updateSettings and by the
     * push functions that overrideReSharperSetting returns. An entry is removed when its parent
     * disposable is disposed.
     */
    internal val overriddenReSharperSetting2Accessors = mutableMapOf<KeyPathComponents, (Project) -> PredefinedValue>()

    @Suppress("RsPlatformExplicitService")
    companion object {
        // Throws an error instead of returning null when the session has no such service
        // registered.
        fun getInstance(session: ClientAppSession): SettingsSynchronizer =
            session.getService(SettingsSynchronizer::class.java) ?: error("Can't find service for $session")
    }

    /**
     * Both properties are read again from the session on every access and are not cached.
     */
    val protocol: IProtocol
        get() = session.protocol
    val settingsModel: SettingsModel
        get() = protocol.settingsModel

    /**
     * Extension overrides are merged into customSettings before the map is passed to the EDT
     * block, so the block sees the complete set.
     */
    private suspend fun initSuspending(project: Project) {
        val lifetime = project.getLifetime()

        // Each key(...) call turns a slash-separated setting path into the KeyPathComponents used
        // as map and storage keys.
        val parseInfoParametersKey =
            key("CodeEditing/Intellisense/ParameterInfo/AutopopupOn")
        val parseInfoDelayKey =
            key("CodeEditing/Intellisense/ParameterInfo/AutopopupDelay")
        val parseInfoParametersPositionKey =
            key("Environment/Editor/MatchingBraceHighlighting/Position")
        val autodetectIndentSettingsKey =
            key("CodeStyle/CodeFormatting/CommonFormatter/AUTODETECT_INDENT_SETTINGS")
        val editorConfigSettingKey =
            key("CodeStyle/EditorConfig/EnableEditorConfigSupport")
        val formatterTagsEnabledSettingKey =
            key("CodeStyle/CodeFormatting/CommonFormatter/FORMATTER_TAGS_ENABLED")
        val formatterTagsRegexSettingKey =
            key("CodeStyle/CodeFormatting/CommonFormatter/FORMATTER_TAGS_ACCEPT_REGEXP")
        val formatterOnTagSettingKey =
            key("CodeStyle/CodeFormatting/CommonFormatter/FORMATTER_ON_TAG")
        val formatterOffTagSettingKey =
            key("CodeStyle/CodeFormatting/CommonFormatter/FORMATTER_OFF_TAG")
        val highlightUsagesKey =
            key("CodeInspection/Highlighting/HighlightUsages")
        val highlightUsagesCppKey =
            key("Environment/Editor/CppUsagesHighlighter/HighlightUsages")
        val parenthesesInsertTypeKey =
            key("CodeEditing/Intellisense/CodeCompletion/ParenthesesInsertType")
        val importItemsInBasicCompletionKey =
            key("CodeEditing/Intellisense/CodeCompletion/ImportItemsInBasicCompletion")
        val showMethodSeparatorsKey =
            key("CodeInspection/Highlighting/ShowMethodSeparators")
        val showIndentGuidesKey =
            key("CodeInspection/Highlighting/ShowIndentGuides")
        val editorBrowsableProcessingKey =
            key("CodeEditing/Intellisense/CodeCompletion/EditorBrowsableProcessing")
        val showSignaturesSettingKey =
            key("CodeEditing/Intellisense/LookupWindow/ShowSignatures")

        // Maps each setting path to a function that computes its value for a given project. The
        // entry classes shown here ignore the project, while the editorConfig lambda reads the
        // project's code style.
        val customSettings = mutableMapOf<KeyPathComponents, (Project) -> PredefinedValue>(
            parseInfoParametersKey to ParameterInfoAutopopupEntry(),
            parseInfoDelayKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure2(),
            parseInfoParametersPositionKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure3(),
            autodetectIndentSettingsKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure4(),
            editorConfigSettingKey to { project: Project ->
                isEditorConfigEnabled(CodeStyle.getSettings(project)).asPredefinedType()
            },
            formatterTagsEnabledSettingKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure6(),
            formatterTagsRegexSettingKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure7(),
            formatterOnTagSettingKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure8(),
            formatterOffTagSettingKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure9(),
            highlightUsagesKey to HighlightUsagesEntry(),
            highlightUsagesCppKey to CppHighlightUsagesEntry(),
            parenthesesInsertTypeKey to ParenthesesInsertTypeEntry(),
            importItemsInBasicCompletionKey to ImportItemsInBasicCompletionEntry(),
            showMethodSeparatorsKey to ShowMethodSeparatorsEntry(),
            showIndentGuidesKey to ShowIndentGuidesEntry(),
            editorBrowsableProcessingKey to EditorBrowsableProcessingEntry(),
            showSignaturesSettingKey to SettingsSynchronizerInitSuspendingInlinedEntryClosure17()
        )

        val extraSettings = ExtraSettingsSync.EP_NAME.extensionList

        for (extraSetting in extraSettings) {
            // Map plus-assign replaces existing keys, so an extension can override a built-in
            // entry, and a later extension wins over an earlier one for the same key. For example,
            // if two extensions both return the HighlightUsages key, the second one's accessor is
            // kept.
            customSettings += extraSetting.getOverriddenSettings(project)
        }

        // Instantiate the services before switching to the EDT
        EncodingProjectManagerImpl.getInstance(project)
        EditorSettingsExternalizable.getInstance()

        // Suspends until the block finishes on the EDT. The block receives this synchronizer, the
        // collected settings and extensions, and the project lifetime.
        withContext(
            Dispatchers.EDT,
            SettingsSynchronizerInitSuspendingClosure2(lifetime, this, customSettings, project, extraSettings)
        )
    }

    // The EditorConfig settings class comes from a plugin, so it is loaded by name and read via reflection
    @Suppress("UNCHECKED_CAST")
    private fun isEditorConfigEnabled(codeStyleSettings: CodeStyleSettings): Boolean =
        try {
            val editorConfigSettingsClassName = "org.editorconfig.settings.EditorConfigSettings"
            // Null when no plugin or platform descriptor owns the class, which leads to false.
            val pluginDescriptor =
                PluginUtils.getPluginDescriptorOrPlatformByClassName(editorConfigSettingsClassName)
            // A null class loader also yields null here and therefore false, and a
            // ClassNotFoundException is caught below.
            val editorConfigSettingsClass =
                pluginDescriptor?.pluginClassLoader?.loadClass(
                    editorConfigSettingsClassName
                ) as Class<CustomCodeStyleSettings>?
            if (editorConfigSettingsClass != null) {
                // Looks up only settings that were already created, so nothing is instantiated
                // just to read the flag. A null result means false.
                val editorConfigSettings = codeStyleSettings.getCustomSettingsIfCreated(editorConfigSettingsClass)
                if (editorConfigSettings != null) {
                    // A missing ENABLED field throws NoSuchFieldException, which is caught and
                    // reported as false.
                    val enabledField = editorConfigSettingsClass.getDeclaredField("ENABLED")
                    enabledField.getBoolean(editorConfigSettings)
                } else false
            } else false
        } catch (e: ReflectiveOperationException) {
            false
        }

    internal fun setBomSettings(project: Project, model: SettingsModel) {
        // Disposed and default projects are skipped, and a null manager also leaves the model
        // untouched.
        if (project.isDisposed || project.isDefault) return
        val manager = EncodingProjectManagerImpl.getInstance(project) ?: return
        // The model stores the negation: when BOMs are added to new UTF-8 files, noBomForNewFiles
        // becomes false.
        model.noBomForNewFiles.set(!manager.shouldAddBOMForNewUtf8File())
    }

    /**
     * Open so subclasses can change what is pushed. Returns at once for a disposed project.
     */
    open internal fun updateSettings(project: Project, settingsModel: SettingsModel) {
        if (project.isDisposed) {
            return
        }

        // Every accessor is called again on each update and overwrites whatever storage held for
        // that key, including values written by setReSharperSetting.
        for ((key, accessor) in overriddenReSharperSetting2Accessors) {
            (settingsModel.protocolStorage as MutableMap<KeyPathComponents, PredefinedValue>)[key] = accessor(project)
        }

        val codeStyleSettings = CodeStyle.getSettings(project)
        settingsModel.virtualSpace.set(EditorSettingsExternalizable.getInstance().isVirtualSpace)
        settingsModel.rightMargin.set(codeStyleSettings.defaultRightMargin)
        settingsModel.lineSeparator.set(codeStyleSettings.lineSeparator.asLineSeparatorValue())
        // Runs after the fixed fields. It repeats the disposed check and also skips default
        // projects.
        setBomSettings(project, settingsModel)
        updateStickyScrollSettings(settingsModel)
    }

    private fun updateStickyScrollSettings(model: SettingsModel) {
        model.stickyScrollEnabled.set(EditorSettingsExternalizable.getInstance().areStickyLinesShown())
        // The languages are sent as one comma-joined string in the set's iteration order, so two
        // entries A and B become "A,B".
        model.disabledStickyLinesLanguages.set(
            EditorSettingsExternalizable.getInstance().disabledStickyLines.joinToString(",")
        )
    }

    /**
     * Registers the accessor as the source for settingKey until parentDisposable is disposed. A
     * second call with the same key replaces the earlier accessor. Must be called on the EDT.
     */
    fun <T> overrideReSharperSetting(
        settingKey: String,
        project: Project,
        parentDisposable: Disposable,
        accessor: () -> T
    ): () -> Unit {
        application.assertIsDispatchThread()

        val components = key(settingKey)
        // The accessor is wrapped so it is evaluated lazily at each push and its result is
        // converted to a PredefinedValue.
        overriddenReSharperSetting2Accessors[components] = { accessor().asPredefinedType() }
        Disposer.register(parentDisposable) {
            overriddenReSharperSetting2Accessors.remove(components)
        }

        // The returned function pushes the current value for this project immediately. Once
        // disposal has removed the key, it does nothing.
        return fun() {
            overriddenReSharperSetting2Accessors[components]?.let {
                (settingsModel.protocolStorage as MutableMap<KeyPathComponents, PredefinedValue>)[components] = it(project)
            }
        }
    }

    @TestOnly
    fun forceUpdate() {
        application.assertIsDispatchThread()
        val project = session.projectSessionOrNull?.project ?: error("project should not be null at this point")
        updateSettings(project, settingsModel)
    }

    /**
     * Writes the value straight into storage without registering an accessor, so a later
     * updateSettings overwrites it if the key is also overridden.
     */
    @TestOnly
    fun setReSharperSetting(settingKey: String, value: Any) {
        (settingsModel.protocolStorage as MutableMap<KeyPathComponents, PredefinedValue>)[key(settingKey)] = value.asPredefinedType()
    }

    @Suppress("unused")
    class StartActivity : ProjectActivity {
        override suspend fun execute(project: Project) {
            val clientProjectSession = project.getFrontendProjectSession()
            getInstance(clientProjectSession.appSession).initSuspending(project)
        }
    }
}
