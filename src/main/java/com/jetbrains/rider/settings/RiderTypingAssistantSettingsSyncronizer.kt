/*
 * Copies typing-assistant options from a SettingsModel into the application-wide
 * CodeInsightSettings and EditorSettingsExternalizable singletons. register adds one instance to
 * the ExtraSettingsSync extension point. syncAndSubscribe then advises each model property for the
 * given lifetime, so every value the model emits is written through a matching private apply
 * method. The two enum-valued options are translated to IDE constants. Data flows only from the
 * model into the IDE settings, never back.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.ReformatOnPasteKind
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.SmartBackspaceKind
import com.jetbrains.rd.util.lifetime.Lifetime

class RiderTypingAssistantSettingsSyncronizer : ExtraSettingsSync {
    companion object {
        /**
         * Each call registers a fresh instance, so repeated calls would add more than one
         * subscriber.
         */
        fun register() {
            ExtraSettingsSync.EP_NAME.point.registerExtension(RiderTypingAssistantSettingsSyncronizer())
        }
    }
  
    /**
     * Returns nothing for any project, null included, so this class overrides no settings keys.
     */
    override fun getOverriddenSettings(project: Project?): Iterable<kotlin.Pair<KeyPathComponents, (Project) -> PredefinedValue>> = emptyList()

    /**
     * Contributes no listener topics; IDE settings change here only through the subscriptions made
     * in syncAndSubscribe.
     */
    override fun getSettingsChangeTopics(): Iterable<Topic<EditorOptionsListener>> = emptyList() 

    /**
     * Subscriptions stop when the lifetime ends, but nothing here restores earlier values, so the
     * IDE keeps the last value written.
     */
    override fun syncAndSubscribe(lifetime: Lifetime, settingsModel: SettingsModel) {
        settingsModel.insertPairBracket.advise(lifetime, ::applyInsertPairBracket)
        settingsModel.insertPairQuote.advise(lifetime, ::applyInsertPairQuote)
        settingsModel.surroundSelectionOnTyping.advise(lifetime, ::applySurroundSelectionOnTyping)
        settingsModel.reformatBlockOnClosingBrace.advise(lifetime, ::applyReformatBlockOnClosingBrace)
        settingsModel.useCamelHumps.advise(lifetime, ::applyUseCamelHumps)
        settingsModel.insertPairBraceOnEnter.advise(lifetime, ::applyInsertPairBraceOnEnter)
        settingsModel.reformatOnPaste.advise(lifetime, ::applyReformatOnPaste)
        settingsModel.smartBackspace.advise(lifetime, ::applySmartBackspace)
        settingsModel.smartIndent.advise(lifetime, ::applySmartIndentOnEnter)
    }

    /**
     * Every apply method writes to application-level settings, so a change affects all open
     * projects, not only the model's.
     */
    private fun applyInsertPairBracket(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        settings.AUTOINSERT_PAIR_BRACKET = enabled
    }

    private fun applyInsertPairQuote(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        settings.AUTOINSERT_PAIR_QUOTE = enabled
    }

    /**
     * The model's general surround-on-typing flag maps onto the IDE flag named for quotes.
     */
    private fun applySurroundSelectionOnTyping(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        settings.SURROUND_SELECTION_ON_QUOTE_TYPED = enabled
    }

    private fun applyReformatBlockOnClosingBrace(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        settings.REFORMAT_BLOCK_ON_RBRACE = enabled
    }

    /**
     * Camel humps is the one option stored in EditorSettingsExternalizable rather than
     * CodeInsightSettings.
     */
    private fun applyUseCamelHumps(enabled: Boolean) {
        val settings = EditorSettingsExternalizable.getInstance()
        settings.camelWords = enabled
    }

    private fun applyInsertPairBraceOnEnter(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        settings.INSERT_BRACE_ON_ENTER = enabled
    }

    private fun applyReformatOnPaste(it: ReformatOnPasteKind) {
        val settings = CodeInsightSettings.getInstance()
        // The when is exhaustive over the enum, so adding a ReformatOnPasteKind constant fails
        // compilation here until it is mapped; for example, INDENT_BLOCK maps to
        // CodeInsightSettings.INDENT_BLOCK.
        settings.REFORMAT_ON_PASTE = when (it) {
            ReformatOnPasteKind.NONE -> CodeInsightSettings.NO_REFORMAT
            ReformatOnPasteKind.INDENT_EACH_LINE -> CodeInsightSettings.INDENT_EACH_LINE
            ReformatOnPasteKind.INDENT_BLOCK -> CodeInsightSettings.INDENT_BLOCK
            ReformatOnPasteKind.REFORMAT_BLOCK -> CodeInsightSettings.REFORMAT_BLOCK
        }
    }
    
    private fun applySmartBackspace(it: SmartBackspaceKind) {
        val settings = CodeInsightSettings.getInstance()
        // The when is likewise exhaustive; each SmartBackspaceKind maps to the SmartBackspaceMode
        // of the same name.
        val mode = when (it) {
            SmartBackspaceKind.OFF -> SmartBackspaceMode.OFF
            SmartBackspaceKind.AUTOINDENT -> SmartBackspaceMode.AUTOINDENT
            SmartBackspaceKind.INDENT -> SmartBackspaceMode.INDENT
        }
        settings.backspaceMode = mode
    }

    private fun applySmartIndentOnEnter(enabled: Boolean) {
        val settings = CodeInsightSettings.getInstance()
        // The model's smartIndent option controls only indentation on Enter.
        settings.SMART_INDENT_ON_ENTER = enabled
    }
}
