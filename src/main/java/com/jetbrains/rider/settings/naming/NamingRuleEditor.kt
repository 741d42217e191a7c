/*
 * Provides a form for editing a naming rule's prefix, suffix and style, laid out as a two-column
 * grid of labels and inputs. setupFromRule loads a rule into the inputs and enables them. Any
 * later edit to a text field or the combo box calls notifyRuleChanged, which sends all three
 * current values together to the shared NamingChangeTracker unless the tracker reports it is
 * ignoring changes. Until setupFromRule is first called, the inputs stay disabled and show a
 * bundle message.
 */
package com.jetbrains.rider.settings.naming

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.DocumentAdapter
import com.intellij.util.ui.JBUI
import com.jetbrains.rider.model.NamingStyleKinds
import com.jetbrains.rider.settings.RiderSettingsBundle
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

internal class NamingRuleEditor(
    private val myConverter: NamingStyleKindsConverter,
    private val myNamingChangeTracker: NamingChangeTracker
) : JPanel() {
    private val myPrefixTextField = JTextField(RiderSettingsBundle.message("NamingRuleEditor.text.select.a.rule.to.edit"))
    private val mySuffixTextField = JTextField(RiderSettingsBundle.message("NamingRuleEditor.text.select.a.rule.to.edit"))
    /**
     * Its items are display strings produced by myConverter, so myConverter.convertBack must turn
     * each item back into a NamingStyleKinds.
     */
    private val myStyleComboBox: JComboBox<String>

    init {
        layout = GridBagLayout()
        alignmentX = LEFT_ALIGNMENT

        val constraint = GridBagConstraints()
        // Column 0 holds the labels, right-aligned and not stretched, so they sit next to their
        // inputs.
        constraint.apply {
            gridx = 0
            gridy = 0
            weightx = 0.0
            weighty = 0.0
            anchor = GridBagConstraints.EAST
            fill = GridBagConstraints.NONE
        }

        // The trailing space keeps a small gap between each label and its input.
        val prefixLabel = JLabel("${RiderSettingsBundle.message("NamingRuleEditor.label.prefix")} ")
        val suffixLabel = JLabel("${RiderSettingsBundle.message("NamingRuleEditor.label.suffix")} ")
        val styleLabel = JLabel("${RiderSettingsBundle.message("NamingRuleEditor.label.style")} ")
        add(prefixLabel, constraint)
        ++constraint.gridy
        add(suffixLabel, constraint)
        ++constraint.gridy
        add(styleLabel, constraint)

        // One display string per NamingStyleKinds entry, in enum order.
        val kinds = NamingStyleKinds.entries
            .map { style -> myConverter.convert(style) }
            .toTypedArray()

        myStyleComboBox = ComboBox(kinds)

        border = JBUI.Borders.empty()

        // The inputs go back to rows 0, 1 and 2 in column 1, matching the label rows. Weightx 1.0
        // with horizontal fill makes this column take all extra width.
        constraint.gridy = 0
        constraint.gridx = 1
        constraint.weightx = 1.0
        constraint.fill = GridBagConstraints.HORIZONTAL
        add(myPrefixTextField, constraint)
        ++constraint.gridy
        add(mySuffixTextField, constraint)
        ++constraint.gridy
        add(myStyleComboBox, constraint)

        myPrefixTextField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                notifyRuleChanged()
            }
        })

        mySuffixTextField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                notifyRuleChanged()
            }
        })

        myStyleComboBox.addActionListener(::onStyleSelected)

        // The inputs stay disabled until setupFromRule supplies a rule to edit.
        setFieldsEnabled(false)
    }

    /**
     * Assigning text fires the document listeners, and changing the combo selection fires its
     * action listener, so both lead back to notifyRuleChanged. Each value is written only when it
     * differs, which avoids a notification when nothing changed.
     */
    fun setupFromRule(rule: MutableNamingRule) {
        if (myPrefixTextField.text != rule.prefix) {
            myPrefixTextField.text = rule.prefix
        }

        if (mySuffixTextField.text != rule.suffix) {
            mySuffixTextField.text = rule.suffix
        }

        val namingStyleKind = myConverter.convert(rule.kind)
        if (myStyleComboBox.selectedItem != namingStyleKind) {
            myStyleComboBox.selectedItem = namingStyleKind
        }

        setFieldsEnabled(true)
    }

    private fun notifyRuleChanged() {
        if (myNamingChangeTracker.isIgnored()) return
        val selectedStyleKind = myStyleComboBox.selectedItem
        // With no selection the style falls back to AaBb. Otherwise the displayed string is
        // converted back to its kind.
        val namingStyleKind = if (selectedStyleKind == null)
            NamingStyleKinds.AaBb
        else
            myConverter.convertBack(selectedStyleKind.toString())

        myNamingChangeTracker.updateFromRuleEditor(myPrefixTextField.text, mySuffixTextField.text, namingStyleKind)
    }

    private fun setFieldsEnabled(value: Boolean) {
        myPrefixTextField.isEnabled = value
        mySuffixTextField.isEnabled = value
        myStyleComboBox.isEnabled = value
    }

    private fun onStyleSelected(event: ActionEvent) {
        notifyRuleChanged()
    }

}
