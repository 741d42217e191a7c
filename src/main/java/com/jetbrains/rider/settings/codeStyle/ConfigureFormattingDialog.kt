/*
 * Shows a modal dialog that lists code-style options as a tree and lets the user save them to a
 * chosen settings layer, save them as comments, or cancel. All data and commands go through the
 * ConfigureFormattingRdModel. The tree is rebuilt whenever its filteredEntries property changes,
 * and the check boxes write its previewFormatting and onlyShowChanged properties. Each save or
 * cancel path fires one model signal and then closes the dialog, and every save path calls
 * beforeSave first so that a pending cell edit is committed or the save is aborted. The dialog
 * also closes when the given lifetime ends, and when an editor and a selected range exist it opens
 * near that range.
 */
package com.jetbrains.rider.settings.codeStyle

import com.intellij.ide.IdeBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.OptionAction
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.ConfigureFormattingRdModel
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.editors.tryGetEditor
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.settings.OptionsUtilsHost
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.tree.CodeStyleTreeFactory
import com.jetbrains.rider.settings.tree.CodeStyleTreeNode
import com.jetbrains.rider.settings.tree.CodeStyleTreeNodeSection
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import com.jetbrains.rider.settings.tree.renderers.Common
import com.jetbrains.rider.settings.util.TreeUtil
import net.miginfocom.swing.MigLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent
import java.util.HashSet
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.FocusManager
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFormattedTextField
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.tree.DefaultMutableTreeNode

class ConfigureFormattingDialog(
    val model: ConfigureFormattingRdModel,
    val lifetime: Lifetime,
    project: Project
) : DialogWrapper(project, false, IdeModalityType.IDE) {

    /**
     * Root panel for the tree; it is built in init before DialogWrapper.init() asks for it through
     * createCenterPanel.
     */
    val mainPanel: JPanel
    /**
     * Null when the model has no text control or no editor is found for it; the dialog is then not
     * placed near a text range.
     */
    val editor: Editor? = model.textControl?.let { it.tryGetEditor(FrontendTextControlHost.getInstance(project)) }

    /**
     * Invoked with dialog selections when user clicks OK button
     */
    private inner class SaveAction internal constructor() : AbstractAction(IdeBundle.message("button.save")), OptionAction {
        /**
         * Drop-down entries of the save button: one per offered settings layer, plus optionally a
         * save-as-comments entry.
         */
        private val myOptions: Array<Action>

        init {
            putValue(DEFAULT_ACTION, true)

            // The options below are built from this collection once, so the drop-down does not
            // follow later changes to the layer list.
            val layers = model.settingsLayerCollection.layers

            // Create save options
            val options: List<SettingsLayer> =
                // When a layer is set, only offer .clang-format, .editorconfig and that layer
                if (OptionsUtilsHost.layer != null) {
                    // Matches .clang-format and .editorconfig by display name and the current
                    // layer by equality. A layer matching both tests appears once.
                    layers.filter {
                        val layerName = it.displayName
                        layerName == ClangFormatFileName || layerName == EditorConfigFileName || it == OptionsUtilsHost.layer
                    }
                }
                else {
                    layers
                }

            // Each entry sends its layer through saveTo, then closes the dialog. beforeSave may
            // throw first, and then nothing is sent and the dialog stays open.
            myOptions = options.map {
                object : AbstractAction(
                    if (it == OptionsUtilsHost.LowPriorityIdeaSettingsLayer) {
                        RiderSettingsBundle.message("ConfigureFormattingDialog.button.save.to.lowPriorityIdeaLayer")
                    }
                    else {
                        it.displayName
                    }
                ) {
                    override fun actionPerformed(e: ActionEvent) {
                        beforeSave()

                        model.saveTo.fire(it)
                        close(CANCEL_EXIT_CODE)
                    }
                }
            }.union(
                if (model.canSaveAsComments && model.presentSaveAsCommentAsLayer) {
                    listOf(
                        createSaveAsCommentsAction()
                    )
                }
                else {
                    listOf()
                }
            ).toTypedArray()

            // myOptions must already be assigned here, because the setEnabled override loops over
            // it.
            this.isEnabled = model.saveEnabled.valueOrThrow

            // Keeps the button and all its drop-down entries enabled in step with the model for as
            // long as the lifetime lasts.
            model.saveEnabled.advise(lifetime) { updateEnabledState(this, it) }
        }

        override fun actionPerformed(e: ActionEvent) {
            doOKAction()
        }

        /**
         * Spreads the enabled state to every drop-down entry, so no layer can be picked while the
         * main save is disabled.
         */
        override fun setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)
            for (each in myOptions) {
                each.isEnabled = enabled
            }
        }

        override fun getOptions(): Array<Action> = myOptions

        /**
         * Reads the current model value again instead of using the passed flag, so the result
         * matches saveEnabled at the moment of the call.
         */
        private fun updateEnabledState(it: SaveAction, enabled: Boolean) {
            it.isEnabled = model.saveEnabled.valueOrThrow
        }

    }

    companion object {
        /**
         * Compared against layer display names when a current layer restricts the save options.
         */
        @NlsSafe
        private const val ClangFormatFileName = ".clang-format"

        @NlsSafe
        private const val EditorConfigFileName = ".editorconfig"
    }

    init {
        mainPanel = JPanel(MigLayout("novisualpadding, fill, ins 0", "[fill]", "[fill]"))
        // Must be assigned before init(), because init() calls createActions, which reads
        // okAction.
        myOKAction = SaveAction()

        title = model.title

        // The inclusion callback always answers false. Which nodes are shown is decided by
        // refreshTree instead.
        val tree = CodeStyleTreeFactory(disposable).createTree { node, refresher ->
            isNodeIncluded(node as DefaultMutableTreeNode, refresher as CodeStyleTreeFactory.Refresher)
        }

        tree.tableHeader = null

        val pane = JBScrollPane(tree)
        pane.minimumSize = Dimension(JBUIScale.scale(10), JBUIScale.scale(100))
        pane.preferredSize = Dimension(JBUIScale.scale(50), JBUIScale.scale(500))
        pane.border = IdeBorderFactory.createBorder()
        mainPanel.add(pane)

        model.filteredEntries.advise(lifetime) { refreshTree(tree, it) }
        // Closes the dialog when the owner's lifetime ends, for example when the model goes away.
        lifetime.onTermination { closeDialog() }

        val range = model.selectedRange

        // calculateInitialLocation relies on editor being non-null, so the callback is installed
        // only inside this check.
        if (editor != null && range != null)
        {
            initialLocationCallback = Computable { calculateInitialLocation(range) }
        }

        init()
    }

    /**
     * Width is a fifth of the parent root pane width, kept between 540 and 1000 scaled pixels. At
     * scale 1, a 4000-pixel pane gives 800, a 2000-pixel pane gives 400 raised to 540, and a
     * 6000-pixel pane gives 1200 lowered to 1000.
     */
    override fun getInitialSize(): Dimension {
        val widthFactor = 5 // A fifth of window width

        val windowWidth: Int = SwingUtilities.getRootPane(window.parent).width / widthFactor
        val minWidth: Int = JBUIScale.scale(540)
        val maxWidth: Int = JBUIScale.scale(1000)

        return Dimension(
            when {
                windowWidth < minWidth -> minWidth
                windowWidth > maxWidth -> maxWidth
                else -> windowWidth
            }, 0
        )
    }

    /**
     * Builds tree nodes recursively. An option is kept if its id is in the filter or any
     * descendant is kept, and only kept children are attached. With a group 1 holding options 2
     * and 3 and the filter {3}, the result is group 1 with only child 3. An option not in the
     * filter and with no kept descendants becomes null and is dropped.
     */
    private fun createNodes(
        options: List<CodeStyleOptionBase>,
        lifetime: Lifetime,
        refresher: CodeStyleTreeFactory.Refresher,
        filter: HashSet<Int>
    ): List<CodeStyleTreeNode> {
        val result = options.map { option ->
            val children =
                if (option is CodeStyleGroupOption) {
                    createNodes(option.children, lifetime, refresher, filter)
                }
                else {
                    listOf()
                }

            if (filter.contains(option.id) || children.any()) {
                val node = CodeStyleTreeNode(option)

                children.forEach {
                    node.add(it)
                }

                node
            }
            else {
                null
            }
        }

        return result.filterNotNull()
    }

    override fun createCenterPanel() : JComponent {
        return mainPanel
    }

    override fun getPreferredFocusedComponent(): JComponent = mainPanel

    /**
     * Tells the model the edit was cancelled before closing, so the model can discard the changes.
     */
    override fun doCancelAction() {
        model.cancel.fire()
        close(CANCEL_EXIT_CODE)
    }

    /**
     * Stacks an optional highlighted config-file warning at the top, then the two check boxes.
     * Returns an empty panel when neither is enabled.
     */
    override fun createTitlePane(): JComponent {
        val mainPanel = JPanel(MigLayout("novisualpadding, fillx, ins 0", "", "[min!]"))

        if (model.shouldShowEditorConfigWarning) {
            // Highlighted banner telling that the config file overrides some settings
            val textComponent = JBLabel("")
            textComponent.background = Common.Resources.highlightedBackgroundColor

            textComponent.isOpaque = true

            val panel = JPanel()

            panel.border = JBUI.Borders.empty(0, 0, 0, 0)

            panel.layout = MigLayout("insets 3 5 3 5", "[]")
            panel.background = Common.Resources.highlightedBackgroundColor
            panel.isOpaque = true
            panel.add(textComponent, "grow")

            // The second line of the warning either suggests saving to .editorconfig or warns that
            // changes to the overridden settings are lost, as the model decides.
            val secondRow = if (model.shouldShowEditorConfigSaveSuggestion) {
                RiderSettingsBundle.message("ConfigureFormattingDialog.to.save.them.select.saveto.editorconfig")
            }
            else {
                RiderSettingsBundle.message("ConfigureFormattingDialog.all.changes.to.them.would.be.lost")
            }

            // HtmlChunk.text escapes the messages. The white-space:normal style lets the label
            // wrap long lines instead of widening the dialog.
            val messageText =
                HtmlBuilder()
                    .append(
                        HtmlChunk.text(
                            RiderSettingsBundle.message(
                                "ConfigureFormattingDialog.overrides.some.code.style.settings",
                                model.configFileName
                            )
                        )
                    )
                    .br()
                    .append(
                        HtmlChunk.text(secondRow)
                    )
                    .wrapWith(HtmlChunk.body())
                    .style("white-space:normal")
                    .wrapWith(HtmlChunk.html()).toString()

            textComponent.text = messageText
            textComponent.background = Common.Resources.highlightedBackgroundColor

            panel.isVisible = true
            mainPanel.add(panel, "dock north")
        }

        if (model.showCheckBoxes) {
            val previewFormattingCheckBox = JCheckBox(
                RiderSettingsBundle.message("ConfigureFormattingDialog.checkbox.preview.formatting"),
                model.previewFormatting.valueOrThrow
            )

            // Change listeners also fire on rollover and press, so the model property may be set
            // again with an unchanged value.
            previewFormattingCheckBox.addChangeListener {
                previewFormattingChanged(previewFormattingCheckBox, it)
            }

            mainPanel.add(previewFormattingCheckBox)

            val onlyShowChangedCheckBox = JCheckBox(
                RiderSettingsBundle.message("ConfigureFormattingDialog.checkbox.only.show.changed.values"),
                model.onlyShowChanged.valueOrThrow
            )

            onlyShowChangedCheckBox.addChangeListener {
                onlyShowChangedChanged(onlyShowChangedCheckBox, it)
            }

            mainPanel.add(onlyShowChangedCheckBox)
        }

        return mainPanel
    }

    private fun previewFormattingChanged(previewFormattingCheckBox: JCheckBox, it: ChangeEvent) {
        model.previewFormatting.set(previewFormattingCheckBox.isSelected)
    }

    private fun onlyShowChangedChanged(onlyShowChangedCheckBox: JCheckBox, it: ChangeEvent) {
        model.onlyShowChanged.set(onlyShowChangedCheckBox.isSelected)
    }

    /**
     * Commits a half-typed value and ends table cell editing so the value being edited is part of
     * the save. If the cell editor rejects its value, a ConfigurationException is thrown before
     * any save signal is fired.
     */
    fun beforeSave() {
        val focusedComponent = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner()

        if (focusedComponent is JFormattedTextField) { // Commit value, which might be not yet been committed
            focusedComponent.commitEdit()
        }

        // Stop editing value. And check this value
        val focusParent = focusedComponent?.parent

        // The check looks only at the direct parent of the focused component, so a deeper editor
        // component inside the table is not handled here.
        if (focusParent is JTable) {
            val cellEditor = focusParent.cellEditor

            if (cellEditor != null) {
                if (!cellEditor.stopCellEditing()) {
                    throw ConfigurationException(RiderSettingsBundle.message("ConfigureFormattingDialog.dialog.message.editing.cannot.be.stopped"))
                }
            }
        }
    }

    /**
     * Holds the dialog in a local variable so the anonymous action can reach the dialog's model,
     * lifetime and close.
     */
    private fun createSaveAsCommentsAction(): DialogWrapperAction {
        val dialog = this
        return object : DialogWrapperAction(
            RiderSettingsBundle.message("ConfigureFormattingDialog.button.save.as.comments")
        ) {
            init {
                isEnabled = dialog.model.saveEnabled.valueOrThrow
                dialog.model.saveEnabled.advise(dialog.lifetime) {
                    isEnabled = dialog.model.saveEnabled.valueOrThrow
                }
            }

            override fun doAction(e: ActionEvent) {
                beforeSave()
                dialog.model.saveToComments.fire()
                dialog.close(CANCEL_EXIT_CODE)
            }
        }
    }

    override fun createActions(): Array<Action> {
        return if (model.canSaveAsComments && !model.presentSaveAsCommentAsLayer) {
            arrayOf<Action>(
                okAction,
                createSaveAsCommentsAction(),
                cancelAction
            )
        } else {
            arrayOf<Action>(
                okAction,
                cancelAction
            )
        }
    }

    /**
     * Order matters: beforeSave may throw and stop the save, and model.save is fired only after
     * pending edits are committed.
     */
    override fun doOKAction() {
        beforeSave()

        model.save.fire()
        close(CANCEL_EXIT_CODE)
    }

    private fun isNodeIncluded(node: DefaultMutableTreeNode, refresher: CodeStyleTreeFactory.Refresher): Boolean {
        return false
    }

    /**
     * Builds the tree from scratch into a new root, with one section per settings entry that keeps
     * at least one node. Returns early without changing the table when filteredEntries has no
     * value. The first column then gets 1.2 times an even share of the width: with 3 columns, 100
     * / 3 = 33 in integer math, and 33 × 1.2 = 39.6 becomes 39 percent.
     */
    private fun refreshTree(treeControl: CodeStyleTreeTable, filtered: List<Int>) {
        val root = DefaultMutableTreeNode()
        // Reads the filter from the model property rather than from the filtered argument.
        val filterSet = model.filteredEntries.valueOrNull ?: return
        val filter = HashSet(filterSet)
        val refresher = CodeStyleTreeFactory.Refresher()
        refresher.treeTable = treeControl

        model.settings.forEach {
            val nodes = this.createNodes(it.options, lifetime, refresher, filter)

            if (nodes.any()) {
                val node = CodeStyleTreeNodeSection(it)

                nodes.forEach { childNode ->
                    node.add(childNode)
                }

                root.add(node)
            }
        }

        (treeControl.tableModel as ListTreeTableModel).setRoot(root)

        // First column gets 1.2 times an even share of the width
        TreeUtil.fitColumnWidthPercent(0, treeControl, (1.2 * (100 / treeControl.columnCount)).toInt(), true)
        // Expands every level so that matching options are visible without clicking.
        TreeUtil.expandTree(treeControl.tree)
    }

    private fun closeDialog() {
        close(CANCEL_EXIT_CODE)
    }

    /**
     * Passes the dialog size, the document, the range offsets and the parent root pane to
     * DialogPositionProvider, which works out the point where the dialog opens.
     */
    private fun calculateInitialLocation(range: RdTextRange): Point {
        val dialogSize = this.size

        val docRange = editor!!.document
        val dialogPositionProvider =
            DialogPositionProvider(
                editor,
                dialogSize,
                docRange,
                range.startOffset,
                range.endOffset,
                SwingUtilities.getRootPane(this.getWindow().parent))

        return dialogPositionProvider.calculateLocation()
    }
}
