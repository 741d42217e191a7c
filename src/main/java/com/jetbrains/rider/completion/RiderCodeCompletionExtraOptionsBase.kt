/*
 * Builds a settings page for extra code completion options: one combo box for how parentheses are
 * inserted and two checkboxes, all kept in sync with the shared RiderCodeCompletionExtraSettings
 * instance. createComponent builds the controls and, through callbacks, stores each one in a
 * nullable field. reset, isModified and apply then read and write through those fields, so they
 * need createComponent to have run first. apply also updates the platform's automatic parentheses
 * flag. A nested helper class maps a checkbox and two radio buttons to an
 * EditorBrowsableProcessingType.
 */
package com.jetbrains.rider.completion

import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.JBUI
import com.jetbrains.rider.settings.RiderSettingsBundle
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

public abstract class RiderCodeCompletionExtraOptionsBase: SearchableConfigurable {
  private var panel: JPanel? = null
  /**
   * These control fields stay null until the bind callbacks in createComponent fill them, and each
   * later createComponent call replaces them.
   */
  private var parenthesisInsertTypeComboBox: JComboBox<ParenthesesInsertType>? = null
  private var alwaysCompleteWithEnterCheckBox: JCheckBox? = null
  private var allowToCompleteWithWhitespaceCheckbox: JCheckBox? = null

  override fun getId(): String {
    return pageId
  }

  /**
   * Uses null-safe writes, so calling this before createComponent changes nothing.
   */
  override fun reset() {
    val instance = RiderCodeCompletionExtraSettings.instance
    parenthesisInsertTypeComboBox?.selectedItem = instance.parenthesesInsertType
    alwaysCompleteWithEnterCheckBox?.isSelected = instance.alwaysCompleteWithEnter
    allowToCompleteWithWhitespaceCheckbox?.isSelected = instance.allowToCompleteWithWhitespace
  }

  override fun getDisplayName(): String {
    return ""
  }

  /**
   * Each control starts from the stored setting and is captured by its bind method as soon as it
   * is built, before the panels are stacked top to bottom.
   */
  override fun createComponent(): JComponent? {
    val settings = RiderCodeCompletionExtraSettings.instance

    val autoInsertParensComboPanel = JPanel(BorderLayout())
    autoInsertParensComboPanel.add(
      createComboBoxWithLabel(autoInsertParensText, settings.parenthesesInsertType, ParenthesesInsertType.entries.toTypedArray()) {
        bindParenthesesComboBox(it)
      }, BorderLayout.WEST)

    val enterInsertsSuggestionPanel =
      createPanelWithCheckBox(insertItemsIfPopupNotFocusedText, settings.alwaysCompleteWithEnter) {
        bindAlwaysCompleteCheckBox(it)
      }

    val insertSuggestionWithSpaceCheckboxPanel =
      createPanelWithCheckBox(allowToCompleteWithWhitespaceCheckboxText, settings.allowToCompleteWithWhitespace) {
        bindAllowWhitespaceCheckBox(it)
      }

    val mainPanel = JPanel()
    mainPanel.layout = BoxLayout(mainPanel, BoxLayout.Y_AXIS)

    autoInsertParensComboPanel.border = emptyBorderWithVerticalGap
    mainPanel.add(autoInsertParensComboPanel)

    enterInsertsSuggestionPanel.border = emptyBorderWithVerticalGap
    mainPanel.add(enterInsertsSuggestionPanel)

    insertSuggestionWithSpaceCheckboxPanel.border = emptyBorderWithVerticalGap
    mainPanel.add(insertSuggestionWithSpaceCheckboxPanel)

    this.panel = mainPanel
    return mainPanel
  }

  /**
   * Returns a new border on each read, with the scaled gap above the row only.
   */
  protected val emptyBorderWithVerticalGap: EmptyBorder
    get() = EmptyBorder(verticalGap, 0, 0, 0)

  /**
   * The callback receives the checkbox after it is placed in the panel, so the caller can keep a
   * reference to it.
   */
  protected fun createPanelWithCheckBox(@Nls labelText: String, defaultValue: Boolean, actionWithCheckBox: (JCheckBox) -> Unit): JPanel {
    val panel = JPanel(BorderLayout())
    val checkBox = JCheckBox(labelText, defaultValue)
    panel.add(checkBox)
    actionWithCheckBox(checkBox)
    return panel
  }

  /**
   * Selects defaultValue before handing the combo box to the callback, so the captured control
   * already shows the stored choice.
   */
  protected fun <T : Enum<*>> createComboBoxWithLabel(
    @Nls labelText: String,
    defaultValue: T,
    values: Array<T>,
    actionWithComboBox: (JComboBox<T>) -> Unit
  ): JPanel {
    val panel = JPanel(BorderLayout())
    val label = JLabel(labelText)
    panel.add(label, BorderLayout.WEST)
    val comboBox = JComboBox<T>(values)
    comboBox.selectedItem = defaultValue
    panel.add(comboBox)
    actionWithComboBox(comboBox)
    return panel
  }

  /**
   * Treats the checkbox as a master switch: the two radio buttons are usable only while it is
   * checked.
   */
  data class EditorBrowsableUiManager(
    val panel: JPanel,
    val checkBox: JCheckBox,
    val normalRadioButton: JBRadioButton,
    val normalAdvancedRadioButton: JBRadioButton
  ) {
    init {
      // ItemListener fires only when the selection actually changes, so the radio buttons' enabled
      // state follows each toggle of the checkbox.
      checkBox.addItemListener(object : ItemListener {
        override fun itemStateChanged(e: ItemEvent?) {
          if (e == null) return
          handleCheckBoxSelectedChange(e.stateChange == ItemEvent.SELECTED)
        }
      })
    }

    fun handleCheckBoxSelectedChange(selected: Boolean) {
      normalRadioButton.isEnabled = selected
      normalAdvancedRadioButton.isEnabled = selected
    }

    /**
     * An unchecked box gives All whatever the radio buttons show. A checked box gives Normal if
     * that radio button is selected, and Advanced otherwise.
     */
    fun toEnum(): EditorBrowsableProcessingType {
      if (!checkBox.isSelected) return EditorBrowsableProcessingType.All
      if (normalRadioButton.isSelected) return EditorBrowsableProcessingType.Normal
      return EditorBrowsableProcessingType.Advanced
    }

    fun apply(settingValue: EditorBrowsableProcessingType) {
      when (settingValue) {
        // The buttons are disabled here as well as by the listener, which does not fire when the
        // box was already unchecked. Preselecting Normal means re-checking the box starts from
        // Normal.
        EditorBrowsableProcessingType.All -> {
          checkBox.isSelected = false
          normalRadioButton.isEnabled = false
          normalAdvancedRadioButton.isEnabled = false
          normalRadioButton.isSelected = true
        }
        EditorBrowsableProcessingType.Normal -> {
          // The radio buttons are enabled only through the listener, which runs when this write
          // changes the checkbox.
          checkBox.isSelected = true
          normalRadioButton.isSelected = true
        }
        EditorBrowsableProcessingType.Advanced -> {
          checkBox.isSelected = true
          normalAdvancedRadioButton.isSelected = true
        }
      }
    }
  }

  /**
   * Reports false while any control is missing. Otherwise it is true if at least one control
   * differs from its stored value.
   */
  override fun isModified(): Boolean {
    val alwaysCompleteWithEnterCheckBoxLocal = alwaysCompleteWithEnterCheckBox ?: return false
    val allowToCompleteWithWhitespaceCheckboxLocal = allowToCompleteWithWhitespaceCheckbox ?: return false
    val alwaysCompleteWithEnterCheckBoxState = alwaysCompleteWithEnterCheckBoxLocal.isSelected
    val allowToCompleteWithWhitespaceCheckboxState = allowToCompleteWithWhitespaceCheckboxLocal.isSelected
    val selectedParenthesesInsertType = parenthesisInsertTypeComboBox?.selectedItem as? ParenthesesInsertType ?: return false
    val settings = RiderCodeCompletionExtraSettings.instance

    return selectedParenthesesInsertType != settings.parenthesesInsertType ||
           alwaysCompleteWithEnterCheckBoxState != settings.alwaysCompleteWithEnter ||
           allowToCompleteWithWhitespaceCheckboxState != settings.allowToCompleteWithWhitespace
  }

  override fun apply() {
    val settings = RiderCodeCompletionExtraSettings.instance
    // Nothing is written if the combo box is missing or holds no ParenthesesInsertType.
    val parenthesesInsertTypeItem = parenthesisInsertTypeComboBox?.selectedItem as? ParenthesesInsertType ?: return
    settings.parenthesesInsertType = parenthesesInsertTypeItem
    // keep the platform's auto-insert parentheses setting in sync with the selected type
    val existingAutoInsert = parenthesesInsertTypeItem in listOf(ParenthesesInsertType.Both, ParenthesesInsertType.Left)
    EditorSettingsExternalizable.getInstance().isInsertParenthesesAutomatically = existingAutoInsert

    // Writes happen in order, so a missing checkbox here skips the later writes while keeping the
    // parentheses change already stored.
    val alwaysCompleteWithEnterCheckBoxLocal = alwaysCompleteWithEnterCheckBox ?: return
    settings.alwaysCompleteWithEnter = alwaysCompleteWithEnterCheckBoxLocal.isSelected
    val allowToCompleteWithWhitespaceCheckboxLocal = allowToCompleteWithWhitespaceCheckbox ?: return
    settings.allowToCompleteWithWhitespace = allowToCompleteWithWhitespaceCheckboxLocal.isSelected
  }

  /**
   * Called from the createComponent callback to keep the built combo box for later reads.
   */
  private fun bindParenthesesComboBox(actionWithBinding: JComboBox<ParenthesesInsertType>) {
    parenthesisInsertTypeComboBox = actionWithBinding
  }

  private fun bindAlwaysCompleteCheckBox(actionWithBinding: JCheckBox) {
    alwaysCompleteWithEnterCheckBox = actionWithBinding
  }

  private fun bindAllowWhitespaceCheckBox(actionWithBinding: JCheckBox) {
    allowToCompleteWithWhitespaceCheckbox = actionWithBinding
  }

  companion object {
    /**
     * Returned by getId.
     */
    const val pageId: String = "editor.codeCompletion.riderOptions"

    /**
     * Scaled once, when the companion object is initialised.
     */
    private val verticalGap = JBUI.scale(6)

    /**
     * Each read looks the text up again in the bundle.
     */
    @Suppress("UnstableApiUsage")
    val allowToCompleteWithWhitespaceCheckboxText: String
      @Nls
      get() = RiderSettingsBundle.message("RiderCodeCompletionExtraOptions.configurable.name.insert.suggestion.with.space")

    @Suppress("UnstableApiUsage")
    val autoInsertParensText: String
      @Nls
      get() = RiderSettingsBundle.message("RiderCodeCompletionExtraOptions.configurable.name.auto.insert.parentheses")

    @Suppress("UnstableApiUsage")
    val insertItemsIfPopupNotFocusedText: String
      @Nls
      get() = RiderSettingsBundle.message("RiderCodeCompletionExtraOptions.configurable.name.enter.inserts.suggestion")
  }
}
