/*
 * Extends the platform settings dialog and, when it shows groups or a configurable accepted by
 * checkIsConfigurableFromReSharper, ties it to a SettingsViewModelHost. The host lifetime closes
 * the dialog, its selectPage signal switches pages, and OK or cancel are forwarded to the host
 * after the base handling. The Save button becomes an option button whose drop-down lists the
 * host's settings layers. It is rebuilt on each page selection, with a sequential lifetime so only
 * the newest subscription writes to it. A layer banner may be added to the north panel, and a
 * JLabel found in the title or south pane serves as a warning line.
 */
package com.jetbrains.rider.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.OptionsEditorColleague
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.options.newEditor.SettingsFilter
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBOptionButton
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rider.model.OptionsDialog
import com.jetbrains.rider.model.SettingsLayerCollection
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Font
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.FocusManager
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFormattedTextField
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable

/**
 * Rider's variation of SettingsDialog.
 */
class RiderSettingsDialog : SettingsDialog {

    /**
     * Supplies the dialog lifetime, the current options dialog model, the optional layer being
     * edited and the ok/cancel callbacks used below.
     */
    val settingsViewModelHost : SettingsViewModelHost
    private val project : Project?
    private val mySingleConfigurable : Configurable?
    private var mySaveButton: JBOptionButton? = null
    private var myNorthPanel: JPanel? = null
    /**
     * Last JLabel found by findIdeaTip; setErrorText does nothing while this is null.
     */
    private var myIdeaTip : JLabel? = null
    /**
     * Chained to the host dialog lifetime; each next() ends the previous lifetime, so only the
     * latest layer-collection subscription can change the Save button.
     */
    private val mySequentialLifetimes : SequentialLifetimes

    constructor(
            parent: Component,
            key: String,
            configurable: Configurable,
            showApplyButton: Boolean,
            showResetButton: Boolean,
            settingsViewModelHost : SettingsViewModelHost)
            : super(parent, key, configurable, showApplyButton, showResetButton)
    {
        // With no project here, the Manage Layers action later builds its data context with a null
        // PROJECT.
        project = null
        this.settingsViewModelHost = settingsViewModelHost
        mySequentialLifetimes = SequentialLifetimes(settingsViewModelHost.currentDialogLifetime)
        mySingleConfigurable = configurable
        mySaveButton?.let { updateSaveButton(configurable, it) }

        setupDialog()
    }

    constructor(
            project: Project?,
            key: String,
            configurable: Configurable,
            showApplyButton: Boolean,
            showResetButton: Boolean,
            settingsViewModelHost : SettingsViewModelHost)
            : super(project, key, configurable, showApplyButton, showResetButton)
    {
        this.project = project
        this.settingsViewModelHost = settingsViewModelHost
        mySequentialLifetimes = SequentialLifetimes(settingsViewModelHost.currentDialogLifetime)
        mySingleConfigurable = configurable
        mySaveButton?.let { updateSaveButton(configurable, it) }

        setupDialog()
    }

    /**
     * Group-based dialogs have no single configurable, so isReSharperCompatible is true and all
     * host wiring in setupDialog applies.
     */
    constructor(
            project : Project,
            groups : List<ConfigurableGroup>,
            configurable : Configurable?,
            filter : String?,
            settingsViewModelHost : SettingsViewModelHost) : super(project, groups, configurable, filter) {

        this.project = project
        this.settingsViewModelHost = settingsViewModelHost
        mySequentialLifetimes = SequentialLifetimes(settingsViewModelHost.currentDialogLifetime)
        mySingleConfigurable = null
        setupDialog()

    }


    constructor(
            project : Project,
            parentComponent: Component?,
            groups : List<ConfigurableGroup>,
            configurable : Configurable?,
            filter: String?,
            settingsViewModelHost : SettingsViewModelHost) : super(project, parentComponent, groups, configurable, filter) {

        this.project = project
        this.settingsViewModelHost = settingsViewModelHost
        mySequentialLifetimes = SequentialLifetimes(settingsViewModelHost.currentDialogLifetime)
        mySingleConfigurable = null
        setupDialog()
    }

    /**
     * Gates the host wiring in setupDialog and the ok/cancel forwarding; a single configurable
     * rejected by checkIsConfigurableFromReSharper leaves the plain platform behaviour.
     */
    private val isReSharperCompatible : Boolean
        get() {
            return mySingleConfigurable == null || checkIsConfigurableFromReSharper(mySingleConfigurable)
        }
    /**
     * Called last in every constructor, after the fields it reads (mySingleConfigurable,
     * settingsViewModelHost) are assigned.
     */
    private fun setupDialog() {

        // If settings dialog is opened for a single configurable, set nice default size
        val rootPane = peer.rootPane
        if (rootPane != null && mySingleConfigurable != null) {
            rootPane.minimumSize = JBDimension(700, 700)
            rootPane.preferredSize = JBDimension(700, 700)
        }

        // If ReSharper can't handle this configurable, just leave the default implementation alone
        if (!isReSharperCompatible) {
            logger.info("Entered frontend-only settings dialog with mySingleConfigurable = $mySingleConfigurable")
            return
        }

        // Registers the dialog window, bounded by the dialog's disposable, with
        // allowPumpProtocolForComponent so protocol traffic is handled for it while it is modal.
        IPermittedModalities.getInstance().allowPumpProtocolForComponent(window, disposable)

        // Close the dialog if the host dialog is terminated
        settingsViewModelHost.currentDialogLifetime.onTermination {
            // Skips a dialog already closed by OK or cancel.
            if (!isDisposed) {
                super.doCancelAction() // bypasses the host notification in doCancelAction
            }
        }

        // The handler re-runs for each new dialog model with a nested lifetime, so a replaced
        // model's selectPage subscription ends with it.
        settingsViewModelHost.currentDialog.view(settingsViewModelHost.currentDialogLifetime) { lifetime, dialog ->
            bindSelectedPage(this, lifetime, dialog)
        }

        // Without a layer there is no banner and the title stays as it is.
        val layer = settingsViewModelHost.layer ?: return

        // Add the layer name to the UI
        var panel = JPanel()
        panel.border = JBUI.Borders.empty(5)
        val labelLabel = JLabel(RiderSettingsBundle.message("RiderSettingsDialog.label.layer"))
        labelLabel.border = JBUI.Borders.empty(0)
        val labelName = JLabel(layer.displayName)
        labelName.font = labelName.font.deriveFont(Font.BOLD)
        labelName.border = JBUI.Borders.empty(0)
        val labelOrigin = JLabel(layer.originText)
        labelOrigin.foreground = JBColor.GRAY
        labelOrigin.border = JBUI.Borders.empty(0)
        panel.add(labelLabel)
        panel.add(labelName)
        panel.add(labelOrigin)

        // createNorthPanel assigns myNorthPanel; the !! throws if it is still null here.
        myNorthPanel!!.add(panel, BorderLayout.WEST)

        // Checks OptionsUtilsHost.layer rather than the host's layer; the current title is passed
        // as the message argument.
        if (OptionsUtilsHost.layer != null) {
            title = RiderSettingsBundle.message("RiderSettingsDialog.dialog.title.layer", title)
        }
    }


    override fun treeViewFactory(filter: SettingsFilter, groups: List<ConfigurableGroup>): SettingsTreeView
            = RiderSettingsTreeView(filter, groups)

    /**
     * Kept so setupDialog can put the layer banner at its WEST edge.
     */
    override fun createNorthPanel(): JComponent? {
        myNorthPanel = JPanel(BorderLayout())
        return myNorthPanel
    }

    // Errors are shown next to the dialog buttons
    override fun shouldAddErrorNearButtons() = true

    /**
     * Each scan overwrites myIdeaTip with the last JLabel found, so whichever pane is scanned last
     * decides the warning label.
     */
    override fun createTitlePane(): JComponent? {
        val pane = super.createTitlePane()
        if (pane != null) {
            findIdeaTip(pane as? JPanel)
            return pane
        }
        return null
    }

    override fun createSouthPanel(): JComponent? {
        val pane = super.createSouthPanel()
        if (pane != null) {
            findIdeaTip(pane as? JPanel)
            return pane
        }
        return null
    }

    // Remembers the last JLabel in the panel's component tree as the tip label
    private fun findIdeaTip(pane: JPanel?) {
        pane?.enumerateChildTree { captureIdeaTip(this, it) }
    }

    /**
     * Cached so repeated createLeftSideActions calls return the same action instance.
     */
    private var myOpenLayersDialogAction : Action? = null

    override fun createLeftSideActions(): Array<Action> {
        // Manage Layers appears only when managing is allowed, no layer is being edited, and a
        // non-default project is recorded in the factory cookie.
        if (OptionsUtilsHost.allowManageLayer && OptionsUtilsHost.layer == null && RiderSettingsDialogFactoryCookie.project != null) {

            val project = RiderSettingsDialogFactoryCookie.project!!
            if (!project.isDefault) {
                if (myOpenLayersDialogAction == null)
                    myOpenLayersDialogAction = createOpenLayersAction()

                return myOpenLayersDialogAction?.let { arrayOf(it) } ?: arrayOf()
            }
        }

        return arrayOf()
    }

    /**
     * A null text hides the container three levels above the label and empties it; any other text
     * shows it with the warning icon.
     */
    override fun setErrorText(text: String?) {
        val errorTip = myIdeaTip ?: return

        val parent = errorTip.parent.parent.parent
        parent.isVisible = text != null
        myIdeaTip?.text = text ?: ""
        myIdeaTip?.icon = unlayeredSettingIcon
    }

    /**
     * Order is OK, Cancel, then Help only when a help id is set.
     */
    override fun createActions(): Array<Action> {

        val actions = mutableListOf<Action>()
        actions.add(okAction)
        actions.add(cancelAction)
        if (helpId != null)
            actions.add(helpAction)

        return actions.toTypedArray()
    }

    /**
     * Returns a new closure on each call; its NAME "&Save" is what createJButtonForAction uses to
     * recognise it.
     */
    override fun getOKAction(): Action {
        val saveAction : Action = RiderSettingsDialogGetOKActionSaveActionClosure(this)
        saveAction.putValue(Action.NAME, saveButtonName)
        return saveAction
    }

    /**
     * For the save action, SaveToAction(this) is passed to the base instead, and the result must
     * be a JBOptionButton or error throws IllegalStateException.
     */
    override fun createJButtonForAction(action: Action?): JButton {
        if (action is DialogWrapper.DialogWrapperAction) {
            if (action.getValue(Action.NAME) == saveButtonName) {
                val button = super.createJButtonForAction(SaveToAction(this))
                val saveButton = button as? JBOptionButton ?: error("Should Option button")

                // Each page selection re-evaluates the warning and drop-down for the newly
                // selected configurable.
                tryAddOptionsListener(object : OptionsEditorColleague.Adapter() {
                    override fun onSelected(configurable: Configurable, oldConfigurable: Configurable?): Promise<Any> {
                        updateSaveButton(configurable, saveButton)
                        return resolvedPromise()
                    }
                })

                // A single configurable is applied at once rather than waiting for a selection.
                mySingleConfigurable?.let {
                    updateSaveButton(it, saveButton)
                }

                mySaveButton = saveButton
                return saveButton
            }
        }

        return super.createJButtonForAction(action)
    }

    /**
     * Example: editing a layer with a configurable whose containsIdeaSettings is true shows the
     * warning and leaves the options untouched; a configurable failing the check ends the
     * subscription and clears warning and options; no layer plus a passing check shows a loading
     * entry, then the layer list.
     */
    private fun updateSaveButton(configurable: Configurable, saveButton: JBOptionButton) {
        // Only show the button drop down if we are not viewing a layer
        val showDropDown = settingsViewModelHost.layer == null

        val isReSharperConfigurable = checkIsConfigurableFromReSharper(configurable)
        if (isReSharperConfigurable) {
            val stronglyTypedConfigurable = unwrapReSharperConfigurable(configurable)
            if (stronglyTypedConfigurable?.containsIdeaSettings == true) {

                setErrorText(RiderSettingsBundle.message("RiderSettingsDialog.dialog.message.some.settings.ignore.layers.when.saving"))

            } else {
                setErrorText(null)
            }
        } else {

            // Ends any pending layer subscription first so it cannot refill options after they are
            // cleared here.
            mySequentialLifetimes.terminateCurrent()
            setErrorText(null)
            saveButton.setOptions(null)
        }

        if (showDropDown && isReSharperConfigurable) {
            // Reads the static current host instance rather than the field; error throws
            // IllegalStateException if none exists.
            val host = SettingsViewModelHost.currentInstance ?: error("host")

            // valueOrThrow throws when the options dialog property has no value yet.
            val dialog = host.settingsViewModel.optionsDialog.valueOrThrow
            // A single placeholder entry shows until a layer collection arrives.
            saveButton.setOptions(arrayOf(RiderSettingsDialogUpdateSaveButtonClosure(RiderSettingsBundle.message("RiderSettingsDialog.loading.layers"))))
            // next() ends the previous subscription, so switching pages quickly leaves only this
            // one feeding the button.
            dialog.settingsLayerCollection.advise(mySequentialLifetimes.next()) { layerCollection ->
                refreshSaveButtonOptions(saveButton, host, layerCollection)
            }
        }
    }

    /**
     * Uses this dialog's project field, which is null for the parent-component constructor.
     */
    private fun createOpenLayersAction(): Action = object : DialogWrapperAction(RiderSettingsBundle.message("RiderSettingsDialog.button.manage.layers")) {
        override fun doAction(e: ActionEvent) {
            val dataContext = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
            val event = AnActionEvent.createFromDataContext("", null, dataContext)
            val action = ActionManager.getInstance().getAction("ShowLayersDialog")
            // The settings dialog is cancelled, notifying the host when compatible, before the
            // layers action runs.
            doCancelAction()
            action.actionPerformed(event)
        }
    }

    /**
     * Pending edits are committed first; a ConfigurationException thrown here happens before
     * super.doOKAction, so nothing is applied.
     */
    override fun doOKAction() {

        // Commit pending edits before saving
        val focusOwner = FocusManager.getCurrentKeyboardFocusManager().focusOwner
        if (focusOwner is JFormattedTextField) {
            focusOwner.commitEdit()
        }

        // A table cell editor's component sits inside the JTable, so the focus owner's parent is
        // checked.
        val container = focusOwner?.parent
        if (container is JTable) {
            val editor = container.cellEditor
            if (editor != null) {
                if (!editor.stopCellEditing()) {
                    throw ConfigurationException(RiderSettingsBundle.message("RiderSettingsDialog.dialog.message.editing.cannot.be.stopped"))
                }
            }
        }
        // The host is told only after the base OK work returns without throwing.
        super.doOKAction()

        if (isReSharperCompatible)
            settingsViewModelHost.ok()
    }

    /**
     * Mirrors doOKAction: base cancel first, then the host when compatible.
     */
    open override fun doCancelAction() {
        super.doCancelAction()
        if (isReSharperCompatible)
            settingsViewModelHost.cancel()
    }

    companion object {
        /**
         * The leading & marks the mnemonic; the same value names the OK action and identifies it
         * in createJButtonForAction.
         */
        val saveButtonName = "&Save"

        val unlayeredSettingIcon: Icon = AllIcons.General.Warning
        private val logger = Logger.getInstance(RiderSettingsDialog::class.java)

        /**
         * The subscription lives as long as this dialog model's lifetime from currentDialog.view.
         */
        private fun bindSelectedPage(dialog: RiderSettingsDialog, dialogLifetime : Lifetime, viewModel: OptionsDialog) {
            viewModel.selectPage.advise(dialogLifetime) { selectSettingsPage(dialog, it) }
        }

        private fun selectSettingsPage(dialog: RiderSettingsDialog, page : String) {
            // Returns quietly when the dialog provides no Settings through Settings.KEY.
            val otherSettings = Settings.KEY.getData(dialog) ?: return
            val pageConfigurable = otherSettings.find(page)
            otherSettings.select(pageConfigurable)
        }

        private fun captureIdeaTip(dialog: RiderSettingsDialog, component: Component) {
            if (component is JLabel) {
                dialog.myIdeaTip = component
            }
        }

        /**
         * Replaces the loading placeholder with one option per layer, in collection order,
         * labelled by display name; three layers give three options, an empty collection gives
         * none.
         */
        private fun refreshSaveButtonOptions(
                button: JBOptionButton,
                host: SettingsViewModelHost,
                layerCollection: SettingsLayerCollection
        ) {
            val layers = layerCollection.layers
            val layerActions = ArrayList<Action>(layers.size)
            for (layer in layers) {
                val layerText = layer.displayName
                layerActions.add(RiderSettingsDialogUpdateSaveButtonLayerActionsClosure2x1x1(layer, host, layerText))
            }

            button.setOptions(layerActions.toTypedArray())
        }


        /**
         * Depth-first, parent before children: for a panel holding a panel that holds a label, the
         * lambda sees the inner panel, then the label.
         */
        fun Container.enumerateChildTree(lambda: (Component)->Unit) {
            for (i in 0..componentCount-1) {
                val component = getComponent(i)
                lambda(component)

                if (component is Container) {
                    component.enumerateChildTree(lambda)
                }
            }
        }
    }
}
