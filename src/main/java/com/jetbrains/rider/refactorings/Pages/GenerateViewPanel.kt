/*
 * Builds the Swing content of a generate dialog from a GenerateWindowModel: a checkbox tree of
 * elements, a lazily fetched description pane, a vertical toolbar of actions and editors for the
 * model's options. Element check marks flow both ways: a CheckboxTreeListener writes node state
 * into each element's enabled property, and a subscription per node pushes enabled changes back
 * into the tree. Sort and group toggles, and any element's indexInList change, discard the tree
 * model and rebuild it with makeTreeModel. Two SequentialLifetimes end the subscriptions of the
 * previous tree build and of the previous description fetch whenever a new one starts.
 * selectedElement and isSettingModel carry selection across a rebuild.
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Splitter
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.CheckboxTreeListener
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.EditorTextField
import com.intellij.ui.HintHint
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.util.idea.ui.toRichText
import com.jetbrains.rider.model.refactorings.GenerateWindowBoolOptionModel
import com.jetbrains.rider.model.refactorings.GenerateWindowComboOptionModel
import com.jetbrains.rider.model.refactorings.GenerateWindowElementModel
import com.jetbrains.rider.model.refactorings.GenerateWindowGroupingObjectModel
import com.jetbrains.rider.model.refactorings.GenerateWindowModel
import com.jetbrains.rider.model.refactorings.GenerateWindowOptionModel
import com.jetbrains.rider.model.refactorings.GenerateWindowTextOptionModel
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.ui.dotnetUIStringToIdea
import com.jetbrains.rider.ui.components.ComponentFactories
import net.miginfocom.swing.MigLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.TreeSelectionEvent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * The outer layout stacks the title, the description and the main area in one column; the row
 * constraints pin the two labels to their minimum height and leave the rest to the third row.
 */
class GenerateViewPanel(
    model: GenerateWindowModel,
    lifetime: Lifetime,
    dialog: DialogWrapper
) : JPanel(MigLayout("novisualpadding, fill, ins 0, flowy", "", "[min!][min!][]")) {
    /**
     * Each makeTreeModel call takes next(), which ends the lifetime handed to the previous build,
     * so enabled subscriptions made for discarded nodes stop updating them.
     */
    private val mySequentialLifetimes = SequentialLifetimes(lifetime)
    /**
     * True only while onIndexChanged assigns a new tree model; onSelectionChanged returns early
     * then, so the selection cleared by the swap does not overwrite selectedElement.
     */
    private var isSettingModel = false
    /**
     * Element last selected by the user, compared by identity in onIndexChanged to reselect it
     * after a rebuild; null when a group node or nothing is selected.
     */
    private var selectedElement: Any? = null

    val treeComponent : JComponent

    init {
        val title = JLabel(model.title).apply {
            font = JBUI.Fonts.label().asBold()
        }
        add(title, "growx")
        add(JLabel(model.description), "growx")

        // Shared between the toolbar toggle actions, which write them, and the advise handlers
        // below, which rebuild the tree; grouping starts on when the model forces it.
        val sortEnabled = Property(false)
        val groupEnabled = Property(model.forceGrouping)

        // The placeholder root is replaced as soon as one of the subscriptions below builds a real
        // tree model.
        val tree = CheckboxTreeBase(MyCellRenderer(), CheckedTreeNode(0))
        tree.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter in the tree confirms the dialog
                if (e.keyCode == KeyEvent.VK_ENTER) {
                    e.consume()
                    dialog.clickDefaultButton()
                }
            }
        })
        // Speed search matches on the element or group text from nodeText, so it agrees with what
        // MyCellRenderer highlights.
        TreeSpeedSearch(tree) { p -> tree.nodeText(p) }
        val descriptionPane = ComponentFactories.htmlMultiLineLabelPane()
        descriptionPane.setBorder(JBUI.Borders.empty(0, 2))
        val descriptionScroller = JBScrollPane(descriptionPane)
        // Keeps the description area at least 57 scaled pixels tall when the splitter shrinks it.
        descriptionScroller.setMinimumSize(
            Dimension(
                descriptionScroller.getMinimumSize().width,
                JBUI.scale(57)
            )
        )

        // Every element gets its own subscription, so each index change rebuilds the whole tree
        // once; an rd property delivers its current value on advise, so these calls also build the
        // first tree.
        for (element in model.elements)
            element.indexInList.advise(lifetime) { onIndexChanged(tree, model, sortEnabled, groupEnabled, it) }

        // The sort and group handlers both go through refreshTree, which also expands all nodes.
        sortEnabled.advise(lifetime) { onSortChanged(tree, model, sortEnabled, groupEnabled, it) }
        groupEnabled.advise(lifetime) { onGroupingChanged(tree, model, sortEnabled, groupEnabled, it) }

        tree.addCheckboxTreeListener(object : CheckboxTreeListener {
            override fun nodeStateChanged(node: CheckedTreeNode) {
                // Push the check state of element nodes back to the model
                (node.userObject as? GenerateWindowElementModel)?.enabled?.set(node.isChecked)
            }
        })

        // Actions not allowed by the model are null here and skipped when buttons are made; the
        // toolbar order is select none, select all, sort, group, up, down.
        val actions = listOf(
            MySelectAllAction(false, model),
            MySelectAllAction(true, model),
            if (model.allowSorting) MySortingAction(sortEnabled) else null,
            if (model.allowGrouping) MyGroupingAction(groupEnabled) else null,
            if (model.allowMoving) MyMoveUpAction(tree) else null,
            if (model.allowMoving) MyMoveDownAction(tree) else null
        )

        // Kept so onSelectionChanged can recompute each button's enabled state when the selection
        // moves.
        val buttons = mutableListOf<ActionButton>()

        val toolbarPanel = JPanel(MigLayout("novisualpadding, ins 0, flowy")).apply {
            for (action in actions) {
                if (action != null)
                {
                    val button = ActionButton(
                        action, action.templatePresentation, "toolbar",
                        JBUI.size(24, 24)
                    )
                    add(button)
                    buttons.add(button)
                }
            }
        }

        // Vertical split giving the tree 80%; without descriptions the second part stays empty,
        // though selection still writes into the hidden pane.
        val splitter = Splitter(true, 0.8f).apply {
            firstComponent = JBScrollPane(tree)
            if (model.canHaveDescriptions)
                secondComponent = descriptionScroller
        }

        // Its own SequentialLifetimes, so selecting another element drops the description
        // subscription of the previous one and a late reply cannot overwrite the pane.
        val descriptionFetchLifetimes = SequentialLifetimes(lifetime)
        tree.addTreeSelectionListener { onSelectionChanged(buttons, tree, descriptionFetchLifetimes, descriptionPane, descriptionScroller, it) }

        // A two-column grid: labels in the narrow first column, editors in the growing second one.
        val optionPanel = JPanel(
            MigLayout(
                "fillx, novisualpadding, left, ins 0, gapx ${JBUI.scale(5)}, gapy ${JBUI.scale(2)}, wrap 2",
                "[min!][]"
            )
        ).apply {
            // Each editor writes user changes straight into its option's value property; nothing
            // is read back from the model after creation.
            for (option in model.options) {
                when (option) {
                    is GenerateWindowBoolOptionModel -> {
                        val checkBox = JCheckBox(
                            option.label.dotnetUIStringToIdea(), option.value.valueOrThrow
                        ).apply {
                            // Swing change events also fire on rollover and press, so the value is
                            // rewritten with the same selection on those too.
                            addChangeListener { onCheckBoxChanged(option, this, it) }
                        }
                        // skip leaves the label cell empty so the checkbox lines up with the other
                        // editors.
                        add(checkBox, "skip, growx")
                    }
                    is GenerateWindowTextOptionModel -> {
                        val textField = EditorTextField(option.value.valueOrThrow).apply {
                            addDocumentListener(object : DocumentListener {
                                override fun documentChanged(event: DocumentEvent) {
                                    // The whole text is written on every document change, so the
                                    // model tracks each keystroke.
                                    option.value.set(this@apply.text)
                                }
                            })
                        }

                        add(JLabel(option.label.dotnetUIStringToIdea() + ":"))
                        add(textField, "growx")
                    }
                    is GenerateWindowComboOptionModel -> {
                        val box = ComboBox(option.options.toTypedArray()).apply {
                            selectedItem = option.value.valueOrThrow
                            addActionListener { onComboChanged(option, this, it) }
                        }

                        add(JLabel(option.label.dotnetUIStringToIdea() + ":"))
                        add(box, "growx")
                    }
                    else -> throw IllegalStateException("Unknown option model in GenerateWindowOptionModel")
                }
            }
        }

        // The splitter and options fill the left column, and the toolbar sits at the top of a
        // narrow right column.
        JPanel(MigLayout("novisualpadding, ins 0, fill, gap 0", "[][min!]")).apply {
            add(JPanel(MigLayout("novisualpadding, ins 0, fill, flowy", "", "[grow][min!]")).apply {

                add(splitter, "grow, hmin ${JBUI.scale(100)}")
                add(optionPanel, "grow")
            }, "grow")
            add(toolbarPanel, "top")

            this@GenerateViewPanel.add(this, "grow")
        }

        // Deferred to a later event-queue turn; the resulting selection event also loads the first
        // element's description.
        SwingUtilities.invokeLater { tree.selectFirstRow() }

        // The tree is exposed to callers as the panel's tree component.
        treeComponent = tree
    }

    /**
     * Builds a fresh tree each call. In grouped mode each element's groupingObjects is a path of
     * indices into model.groupingObjects from outer to inner; for path [2, 0] the element goes
     * under root, then group 2, then group 0. A group node is attached only the first time a path
     * reaches it, so top-level groups appear in the order elements first reach them, and the final
     * loop adds groups no element reached, in sortedGroupNodes order. Flat mode orders elements by
     * text or by indexInList.
     */
    private fun makeTreeModel(
        tree: CheckboxTreeBase,
        model: GenerateWindowModel,
        sort: Boolean,
        group: Boolean
    ): DefaultTreeModel {
        val elementFetchLifetime = mySequentialLifetimes.next()
        val root = CheckedTreeNode().apply { isChecked = false }
        if (group) {
            // Group nodes start unchecked; element nodes get their state from the enabled
            // subscription in createElementNode.
            val groupNodes = model.groupingObjects.map { CheckedTreeNode(it) }.apply { for (it in this) it.isChecked = false }
            val sortedGroupNodes = if (sort) groupNodes.sortedBy { (it.userObject as GenerateWindowGroupingObjectModel).text } else groupNodes
            val elements = model.elements
            val sortedElements = if (sort) elements.sortedBy { it.text } else elements

            for (modelElem in sortedElements) {
                val node = createElementNode(tree, modelElem, elementFetchLifetime.lifetime)

                var parent = root
                for (groupIdx in modelElem.groupingObjects) {
                    // Indexes the unsorted list, whose positions match model.groupingObjects, so
                    // sorting cannot shift which group an index names.
                    val groupNode = groupNodes[groupIdx.toInt()]
                    if (groupNode.parent == null)
                        parent.add(groupNode)

                    parent = groupNode
                }

                parent.add(node)
            }

            for (groupNode in sortedGroupNodes)
                if (groupNode.parent == null)
                    root.add(groupNode)
        } else {
            val elements = model.elements
            val sortedElements = if (sort) elements.sortedBy { it.text } else elements.sortedBy {
                it.indexInList.valueOrThrow
            }
            for (modelElem in sortedElements)
                root.add(createElementNode(tree, modelElem, elementFetchLifetime.lifetime))
        }


        return DefaultTreeModel(root)
    }

    /**
     * The subscription lives for one tree build; enabled changes from outside, such as the
     * select-all actions, update this node until the next rebuild.
     */
    private fun createElementNode(base: CheckboxTreeBase, model: GenerateWindowElementModel, lifetime: Lifetime): CheckedTreeNode {
        val node = CheckedTreeNode(model)
        model.enabled.advise(lifetime) { applyCheckedState(node, base, it) }
        return node
    }

    /**
     * Only calls setNodeState when the node differs, so a value the node already shows does not
     * pass back through the CheckboxTreeListener into enabled.
     */
    private fun applyCheckedState(node: CheckedTreeNode, base: CheckboxTreeBase, checked: Boolean) {
        if (checked != node.isChecked)
            base.setNodeState(node, checked)
    }

    /**
     * Root and any other node yield an empty string, which speed search never matches.
     */
    private fun CheckboxTreeBase.nodeText(p: TreePath) : String {
        val node = p.lastPathComponent as? DefaultMutableTreeNode
        return when (val text = node?.userObject) {
            is GenerateWindowElementModel -> text.text
            is GenerateWindowGroupingObjectModel -> text.text
            else -> ""
        }
    }

    private fun refreshTree(
        tree: CheckboxTreeBase,
        model: GenerateWindowModel,
        sortEnabled: Property<Boolean>,
        groupEnabled: Property<Boolean>
    ) {
        // The new model starts collapsed, hence the expandAll that follows.
        tree.model = makeTreeModel(
            tree, model, sortEnabled.value, groupEnabled.value
        )
        TreeUtil.expandAll(tree)
    }

    /**
     * Unlike refreshTree, this guards the model swap with isSettingModel and then restores the
     * selection. Only the root's direct children are searched; the first one holding
     * selectedElement has row i selected by its child position. The new index value itself is
     * unused, since makeTreeModel reads every index.
     */
    private fun onIndexChanged(
        tree: CheckboxTreeBase,
        model: GenerateWindowModel,
        sortEnabled: Property<Boolean>,
        groupEnabled: Property<Boolean>,
        value: Int
    ) {
        val treeModel = makeTreeModel(tree, model, sortEnabled.value, groupEnabled.value)
        isSettingModel = true
        tree.model = treeModel
        isSettingModel = false

        // Setting the model causes the selection to reset.
        // Make sure the selection more or less follows around
        // the selected elements.
        if (model.allowMoving)
            // With moving allowed, single selection leaves exactly one element for the move
            // actions to act on.
            tree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION

        val root = treeModel.root
        for (i in 0 until treeModel.getChildCount(root)) {
            val treeNode = treeModel.getChild(root, i) as CheckedTreeNode
            if (treeNode.userObject === selectedElement) {
                tree.addSelectionRow(i)
                break
            }
        }
    }

    private fun onSortChanged(
        tree: CheckboxTreeBase,
        model: GenerateWindowModel,
        sortEnabled: Property<Boolean>,
        groupEnabled: Property<Boolean>,
        value: Boolean
    ) {
        // The new value is unused; refreshTree reads both properties, which already hold it.
        refreshTree(tree, model, sortEnabled, groupEnabled)
    }

    private fun onGroupingChanged(
        tree: CheckboxTreeBase,
        model: GenerateWindowModel,
        sortEnabled: Property<Boolean>,
        groupEnabled: Property<Boolean>,
        value: Boolean
    ) {
        refreshTree(tree, model, sortEnabled, groupEnabled)
    }

    /**
     * Runs on every selection change, including those caused by replacing the tree model. Buttons
     * are refreshed first, then the selection is recorded, then the description is shown from
     * cache or requested. Group nodes and an empty selection leave the description pane unchanged.
     */
    private fun onSelectionChanged(
        buttons: MutableList<ActionButton>,
        tree: CheckboxTreeBase,
        descriptionFetchLifetime: SequentialLifetimes,
        descriptionPane: JTextPane,
        descriptionScroller: JBScrollPane,
        @Suppress("UNUSED_PARAMETER") value: TreeSelectionEvent
    ) {
        // Manually update the state of the buttons
        for (button in buttons) {
            // A bare event with an empty data context is enough because the move actions read the
            // tree directly rather than the event.
            val event = AnActionEvent(
                null,
                DataContext.EMPTY_CONTEXT,
                "toolbar",
                button.presentation,
                ActionManager.getInstance(),
                0
            )
            ActionUtil.updateAction(button.action, event)
        }

        // Setting the model also triggers this listener; skip it then.
        if (isSettingModel)
            return

        // Remember the selected element so it can be reselected after a rebuild
        val lastSelectedNode =
            tree.lastSelectedPathComponent as? CheckedTreeNode
        selectedElement = lastSelectedNode?.userObject as? GenerateWindowElementModel

        // Update description text
        val node =
            tree.selectionPath?.lastPathComponent as? CheckedTreeNode
        val elem = node?.userObject as? GenerateWindowElementModel

        if (elem != null) {
            val description =
                elem.description.value

            // Taken even when the description is already present, which ends any pending
            // subscription from the previous selection.
            val sequentialLifetime = descriptionFetchLifetime.next()
            if (description != null)
                showDescription(descriptionPane, descriptionScroller, description)
            else {
                // Asks the model to supply a description; the subscription then shows it when the
                // property changes, bounded by this selection's lifetime.
                elem.requestDescription.set(true)
                elem.description.advise(sequentialLifetime.lifetime) { richText ->
                    showDescriptionCallback(
                        descriptionPane,
                        descriptionScroller,
                        richText
                    )
                }
            }
        }
    }

    /**
     * Returns null for a null list or when the joined text is empty, such as an empty list, so the
     * caller falls back to the placeholder. Two entries A and B join as A<br>\nB before HintUtil
     * wraps them as hint HTML in the label font and foreground color.
     */
    private fun buildHintText(descriptionPane: JTextPane, descriptions: List<RichTextModel>?) : String? {
        if (descriptions == null)
            return null

        val hintHint = HintHint(descriptionPane, Point(0, 0))
        hintHint.setFont(UIUtil.getLabelFont())
        hintHint.setTextFg(JBUI.CurrentTheme.Label.foreground())

        fun richTextToString(it: RichTextModel) : String {
            // Each rich text part is rendered with a fully transparent color argument.
            val text = it.toRichText(Color(0, 0, 0, 0))
            return text.toString()
        }

        val descText = descriptions.joinToString("<br>\n", transform = ::richTextToString)
        if (descText.isEmpty())
            return null

        return HintUtil.prepareHintText(descText, hintHint)
    }

    private fun showDescription(
        descriptionPane: JTextPane,
        descriptionScroller: JBScrollPane,
        description: List<RichTextModel>?
    ) {
        // A missing or empty description shows the localized no-description text.
        val preparedText = buildHintText(descriptionPane, description)
            ?: RdClientDotnetBundle.message("GenerateViewDialog.no.description.text")

        descriptionPane.text = preparedText

        // Queued after the text change so the scroll reset runs after the pane has handled the new
        // content.
        SwingUtilities.invokeLater {
            scrollToTop(descriptionScroller)
        }
    }

    private fun scrollToTop(descriptionScroller: JBScrollPane) {
        descriptionScroller.verticalScrollBar.value = 0
    }

    private fun showDescriptionCallback(descriptionPane: JTextPane, descriptionScroller: JBScrollPane, richText: List<RichTextModel>?) {
        showDescription(descriptionPane, descriptionScroller, richText)
    }

    /**
     * Draws element and group nodes with their model icon and text, highlighting the characters
     * matched by speed search; other nodes get empty text.
     */
    private class MyCellRenderer : CheckboxTree.CheckboxTreeCellRenderer() {
        override fun customizeRenderer(
            tree: JTree,
            value: Any,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean
        ) {
            if (value is DefaultMutableTreeNode) {
                val userObject = value.userObject

                val text = when (userObject) {
                    is GenerateWindowElementModel -> {
                        textRenderer.icon = userObject.icon?.fromModel()
                        userObject.text
                    }
                    is GenerateWindowGroupingObjectModel -> {
                        textRenderer.icon = userObject.icon?.fromModel()
                        userObject.text
                    }
                    else -> {
                        ""
                    }
                }

                SpeedSearchUtil.appendFragmentsForSpeedSearch(
                    tree,
                    text,
                    SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, tree.foreground),
                    false,
                    textRenderer
                )
            }
        }
    }

    private fun onCheckBoxChanged(model: GenerateWindowOptionModel, button: JCheckBox, e: ChangeEvent) {
        // Only registered for GenerateWindowBoolOptionModel options in init, so this cast matches.
        val boolModel = model as GenerateWindowBoolOptionModel
        boolModel.value.set(button.isSelected)
    }

    private fun onComboChanged(model: GenerateWindowOptionModel, comboBox: ComboBox<*>, e: ActionEvent) {
        val comboModel = model as GenerateWindowComboOptionModel
        // The combo items come from option.options, so the selected item is one of those strings.
        comboModel.value.set(comboBox.selectedItem as String)
    }

    private fun JTree.selectFirstRow() {
        addSelectionRow(0)
    }

    private class MyMoveUpAction(val tree: CheckboxTreeBase) : AnAction(
        RdClientDotnetBundle.message("GenerateViewDialog.action.move.up.text"),
        null,
        AllIcons.Actions.MoveUp
    ) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        /**
         * Only fires the signal; if the model answers by changing indexInList, onIndexChanged
         * rebuilds the tree.
         */
        override fun actionPerformed(e: AnActionEvent) {
            ((tree.selectionPath?.lastPathComponent as? CheckedTreeNode)?.userObject as? GenerateWindowElementModel)?.moveUp?.fire()
       }

        override fun update(e: AnActionEvent) {
            // Not subscribing to events from the view.index and the grouping object indices
            // This is fine, because any change by this method flushes a new model that re-creates
            // the tree elements. Which means that if we retrigger the update check, it will always
            // be right even if the event points at a stale grouping object, since it will have been
            // disposed.
            e.presentation.isEnabled = isEnabled
        }

        /**
         * False with no selection, with a group node selected, or when the element is already at
         * index 0.
         */
        val isEnabled: Boolean
            get() {
                val node =
                    tree.selectionPath?.lastPathComponent as? CheckedTreeNode ?: return false
                val elementModel =
                    node.userObject as? GenerateWindowElementModel ?: return false
                return elementModel.indexInList.valueOrThrow > 0
            }
    }

    private class MyMoveDownAction(val tree: CheckboxTreeBase) : AnAction(
        RdClientDotnetBundle.message("GenerateViewDialog.action.move.down.text"),
        null,
        AllIcons.Actions.MoveDown
    ) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun actionPerformed(e: AnActionEvent) {
            ((tree.selectionPath?.lastPathComponent as? CheckedTreeNode)?.userObject as? GenerateWindowElementModel)?.moveDown?.fire()
        }

        override fun update(e: AnActionEvent) {
            // Not subscribing to events from the view.index and the grouping object indices
            // This is fine, because any change by this method flushes a new model that re-creates
            // the tree elements. Which means that if we retrigger the update check, it will always
            // be right even if the event points at a stale grouping object, since it will have been
            // disposed.
            e.presentation.isEnabled = isEnabled
        }

        val isEnabled: Boolean
            get() {
                val node =
                    tree.selectionPath?.lastPathComponent as? CheckedTreeNode ?: return false
                val elementModel =
                    node.userObject as? GenerateWindowElementModel ?: return false
                // Compares against the number of root children; with 5 top-level nodes, index 4
                // disables moving down.
                return elementModel.indexInList.valueOrThrow < tree.model.getChildCount(tree.model.root) - 1
            }
    }

    /**
     * Writes the shared grouping property, whose subscription in init rebuilds the tree.
     */
    private class MyGroupingAction(val property: IProperty<Boolean>) : ToggleAction(
        RdClientDotnetBundle.message("GenerateViewDialog.action.group.text"),
        null,
        AllIcons.Actions.GroupByClass
    ) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun isSelected(e: AnActionEvent): Boolean {
            return property.value
        }

        override fun setSelected(e: AnActionEvent, state: Boolean) {
            property.value = state
        }
    }

    /**
     * One class serves both buttons: doSelect picks the label, icon and the value written.
     */
    private class MySelectAllAction(val doSelect: Boolean, val model: GenerateWindowModel)
        : AnAction(
            if (doSelect) RdClientDotnetBundle.message("GenerateViewDialog.action.select.all.text")
            else RdClientDotnetBundle.message("GenerateViewDialog.action.select.none.text"),
            null,
            if (doSelect) AllIcons.Actions.Selectall else AllIcons.Actions.Unselectall
        ) {
        override fun actionPerformed(e: AnActionEvent) {
            // Sets every element's enabled; the per-node subscriptions then update the check marks
            // in the tree.
            for (elem in model.elements)
                elem.enabled.set(doSelect)
        }
    }

    /**
     * Writes the shared sort property, whose subscription in init rebuilds the tree with the new
     * ordering.
     */
    private class MySortingAction(val property: IProperty<Boolean>) : ToggleAction(
        RdClientDotnetBundle.message("GenerateViewDialog.action.sort.text"),
        null,
        AllIcons.ObjectBrowser.Sorted
    ) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun isSelected(e: AnActionEvent): Boolean {
            return property.value
        }

        override fun setSelected(e: AnActionEvent, state: Boolean) {
            property.value = state
        }
    }
}
