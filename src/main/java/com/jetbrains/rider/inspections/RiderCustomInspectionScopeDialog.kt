/*
 * Shows a modal dialog for choosing an inspection scope backed by a protocol model: whole
 * solution, current project, or custom scope text. The panel is built from the model's current
 * values, and every radio change is written back to the model's selected scope. The OK button is
 * enabled only while the scope text box reports a passed validation. OK and Cancel fire the
 * model's signals before the dialog closes.
 */
package com.jetbrains.rider.inspections

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EditorTextField
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.inspections.CustomInspectionScopeDialogArguments
import com.jetbrains.rider.model.inspections.RiderInspectionScopeModel
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.awt.event.KeyEvent
import javax.swing.Action
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.Spring
import javax.swing.SpringLayout
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener

class RiderCustomInspectionScopeDialog(
    project: Project,
    val rdModel: CustomInspectionScopeDialogArguments,
    val lifetime: Lifetime
) : DialogWrapper(project, false, IdeModalityType.IDE) {

    /**
     * Filled in by createCenterPanel and read by getPreferredFocusedComponent; while it is null,
     * the base class picks the focus.
     */
    var focusedComponent : JComponent? = null

    init {
        title = rdModel.title
        // The title is set before init(), because init() builds the UI, calls createCenterPanel
        // and so assigns focusedComponent.
        init()
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return focusedComponent ?: super.getPreferredFocusedComponent()
    }

    /**
     * Only OK and Cancel are offered; no help button.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(okAction, cancelAction)
    }

    override fun createCenterPanel(): JComponent {
        val layout = SpringLayout()
        val panel = JPanel(layout)

        val buttonGroup = ButtonGroup()

        val radioWholeSolution = JRadioButton(RdClientDotnetBundle.message("whole.solution"))
        radioWholeSolution.mnemonic = KeyEvent.VK_S

        val radioProject = JRadioButton(RdClientDotnetBundle.message("project.0", rdModel.currentProjectName.orEmpty()))
        // The project option still shows when there is no project name, with an empty name, but it
        // cannot be picked.
        radioProject.isEnabled = !rdModel.currentProjectName.isNullOrEmpty()
        radioProject.mnemonic = KeyEvent.VK_P

        val radioCustomScope = JRadioButton(RdClientDotnetBundle.message("custom.scope"))
        radioCustomScope.mnemonic = KeyEvent.VK_C

        buttonGroup.add(radioWholeSolution)
        buttonGroup.add(radioProject)
        buttonGroup.add(radioCustomScope)

        // Builds a Swing view for the protocol's scope text control, tied to the dialog lifetime;
        // valueOrThrow throws if the model holds no control.
        val customScopeTextArea = getView(rdModel.scopeText.valueOrThrow as BeControl, lifetime)

        val scopeLabel = JLabel(RdClientDotnetBundle.message("inspection.scope"))
        scopeLabel.font = JBUI.Fonts.label().asBold()
        scopeLabel.displayedMnemonic = KeyEvent.VK_I
        scopeLabel.labelFor = customScopeTextArea

        val validationLabel = JLabel()

        val selectedInspectionScope = rdModel.selectedScope.valueOrThrow
        // Reflects the model's current choice; since all three radios share one group, exactly one
        // ends up selected.
        when(selectedInspectionScope)
        {
            RiderInspectionScopeModel.Solution -> radioWholeSolution.isSelected = true
            RiderInspectionScopeModel.Project -> radioProject.isSelected = true
            RiderInspectionScopeModel.Custom -> radioCustomScope.isSelected = true
        }

        // Starts focus in the text control when the custom scope is active, and on the
        // whole-solution radio otherwise.
        focusedComponent = if (radioCustomScope.isSelected) customScopeTextArea else radioWholeSolution

        customScopeTextArea.isEnabled = radioCustomScope.isSelected

        // Swing fires change events for arming and rollover as well as selection, so both handlers
        // re-check isSelected rather than trusting the event.
        radioCustomScope.addChangeListener {
            enableAndFocusOnSelect(customScopeTextArea, radioCustomScope, it)
        }

        // One listener serves all three radios, so any selection change rewrites the model's
        // scope.
        val changeListener = ChangeListener {
            updateSelectedScope(radioWholeSolution, this, radioProject, radioCustomScope, it)
        }

        radioWholeSolution.addChangeListener(changeListener)
        radioProject.addChangeListener(changeListener)
        radioCustomScope.addChangeListener(changeListener)

        (rdModel.scopeText.valueOrNull!! as BeTextBox).validationResult.advise(lifetime) { value -> showValidationResult(validationLabel, this, value) }

        panel.add(scopeLabel)
        panel.add(radioWholeSolution)
        panel.add(radioProject)
        panel.add(radioCustomScope)
        panel.add(customScopeTextArea)
        panel.add(validationLabel)
        // The text control is capped at 24 scaled pixels high so it stays one line tall while its
        // width stretches.
        panel.minimumSize = JBUI.size(300, 132)
        customScopeTextArea.maximumSize = JBUI.size(10000, 24)
        // Stacks the controls top to bottom. The label sits 4 scaled pixels in from the panel's
        // top-left corner, each radio sits directly below the previous one, and the text control
        // stretches to the panel's right edge.
        layout.putConstraint(SpringLayout.NORTH, scopeLabel, JBUI.scale(4), SpringLayout.NORTH, panel)
        layout.putConstraint(SpringLayout.WEST, scopeLabel, JBUI.scale(4), SpringLayout.WEST, panel)
        layout.putConstraint(SpringLayout.NORTH, radioWholeSolution, 0, SpringLayout.SOUTH, scopeLabel)
        layout.putConstraint(SpringLayout.WEST, radioWholeSolution, 0, SpringLayout.WEST, scopeLabel)
        layout.putConstraint(SpringLayout.NORTH, radioProject, 0, SpringLayout.SOUTH, radioWholeSolution)
        layout.putConstraint(SpringLayout.WEST, radioProject, 0, SpringLayout.WEST, radioWholeSolution)
        layout.putConstraint(SpringLayout.NORTH, radioCustomScope, 0, SpringLayout.SOUTH, radioProject)
        layout.putConstraint(SpringLayout.WEST, radioCustomScope, 0, SpringLayout.WEST, radioProject)
        layout.putConstraint(SpringLayout.NORTH, customScopeTextArea, 0, SpringLayout.SOUTH, radioCustomScope)
        layout.putConstraint(SpringLayout.WEST, customScopeTextArea, 0, SpringLayout.WEST, radioCustomScope)
        layout.putConstraint(SpringLayout.NORTH, validationLabel, 0, SpringLayout.SOUTH, customScopeTextArea)
        layout.putConstraint(SpringLayout.WEST, validationLabel, 0, SpringLayout.WEST, scopeLabel)
        layout.putConstraint(SpringLayout.EAST, customScopeTextArea, 0, SpringLayout.EAST, panel)
        // This spring has minimum 0, preferred 0 and maximum 10000 below the validation label, so
        // extra height becomes empty space at the bottom instead of stretching the controls.
        layout.putConstraint(SpringLayout.SOUTH, panel, Spring.constant(0, 0, 10000), SpringLayout.SOUTH, validationLabel)
        return panel
    }

    /**
     * The signal fires before the dialog closes, so listeners on the model see the click first.
     */
    override fun doOKAction() {
        rdModel.okClicked.fire()
        super.doOKAction()
    }

    override fun doCancelAction() {
        rdModel.cancelClicked.fire()
        super.doCancelAction()
    }
}

/**
 * Enables the text control only while the custom radio is selected and then focuses it. An
 * EditorTextField is focused through its focus target; control types other than these two get no
 * focus request.
 */
private fun enableAndFocusOnSelect(customScopeTextArea: JComponent, radioCustomScope: JRadioButton, it: ChangeEvent?) {
    customScopeTextArea.isEnabled = radioCustomScope.isSelected
    if (radioCustomScope.isSelected) {
        when(customScopeTextArea) {
            is JTextField -> customScopeTextArea.requestFocusInWindow()
            is EditorTextField -> customScopeTextArea.focusTarget.requestFocusInWindow()
        }
    }
}


/**
 * The button group keeps at most one radio selected, so at most one of the three branches writes
 * the model on each event.
 */
private fun updateSelectedScope(wholeSolution: JRadioButton, currentDialog: RiderCustomInspectionScopeDialog, project: JRadioButton, custom: JRadioButton, changeEvent: ChangeEvent?) {
    when {
        wholeSolution.isSelected -> currentDialog.rdModel.selectedScope.set(RiderInspectionScopeModel.Solution)
    }

    when {
        project.isSelected -> currentDialog.rdModel.selectedScope.set(RiderInspectionScopeModel.Project)
    }

    when {
        custom.isSelected -> currentDialog.rdModel.selectedScope.set(RiderInspectionScopeModel.Custom)
    }
}

/**
 * Wraps the message in html so the label renders it as markup. Only a validation error shows the
 * error icon, and any state other than validationPassed disables OK.
 */
private fun showValidationResult(validationLabel: JLabel, dialog: RiderCustomInspectionScopeDialog, value: ValidationResult) {
    validationLabel.text = "<html>" + value.resultMessage + "</html>"
    validationLabel.icon = if (value.state == ValidationStates.validationError) AllIcons.Ide.FatalError else null
    dialog.okAction.isEnabled = value.state == ValidationStates.validationPassed
}
