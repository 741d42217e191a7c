/*
 * Shows inspection results as a tree in a tool window panel, filing each issue under group nodes
 * for whichever grouping actions are currently selected. Issues come from the reactive model: the
 * constructor builds the tree once, the first arriving issue triggers another rebuild, and later
 * issues are appended one at a time. A rebuild adds its issues in chunks spread over the event
 * queue, and a generation counter stops chunks left over from an older rebuild. Group nodes keep a
 * map of child groups and a subtree issue count that each new leaf pushes up to the root.
 * Selection, double click, Enter, occurrence navigation and copy all resolve a node to an issue
 * index or text, and navigation and close are fired as signals on the model.
 */
package com.jetbrains.rider.inspections

import com.intellij.ide.CommonActionsManager
import com.intellij.ide.CopyProvider
import com.intellij.ide.DefaultTreeExpander
import com.intellij.ide.OccurenceNavigator
import com.intellij.ide.OccurenceNavigatorSupport
import com.intellij.ide.errorTreeView.impl.ErrorTreeViewConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.pom.Navigatable
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.AutoScrollToSourceHandler
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.intellij.util.EditSourceOnEnterKeyHandler
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.TimerUtil
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdUsageGroupNavigationData
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.usages.FrontendUsageGroupingAction
import com.jetbrains.rdclient.usages.getRules
import com.jetbrains.rider.model.inspections.InspectionResultNavigateTo
import com.jetbrains.rider.model.inspections.InspectionResultsModel
import com.jetbrains.rider.model.inspections.IssueGroupingObjectModel
import com.jetbrains.rider.model.inspections.IssueModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.settings.RdClientDotnetBundle
import icons.ReSharperIcons
import icons.RiderIcons
import java.awt.BorderLayout
import java.awt.datatransfer.StringSelection
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * Implements OccurenceNavigator and UiDataProvider so the toolbar's previous/next actions and the
 * platform copy and navigate actions act on this tree. It is also the Disposable parent of the
 * message bus connection and the shortcut cleanup registered in createTreeActions.
 */
class RiderInspectionsResultPanel(lifetime: Lifetime, project: Project, private val model: InspectionResultsModel)
    : SimpleToolWindowPanel(false), Disposable, OccurenceNavigator, UiDataProvider {

    companion object {
        /**
         * Maps the four built-in grouping rule ids to Rider icons. Any other id returns null, and
         * the caller then falls back to the icon carried by the rule model.
         */
        fun tryGetRiderIconForGropingRuleId(ruleId: String): Icon? {
            return when(ruleId) {
                "SolutionFolder" -> RiderIcons.Inspections.IssueGroupSolutionFolder
                "Project" -> RiderIcons.Inspections.IssueGroupProject
                "Directory" -> RiderIcons.Inspections.IssueGroupFolder
                "File" -> RiderIcons.Inspections.IssueGroupFile
                else -> null
            }
        }

        /**
         * Walks down first children until it reaches a node holding an IssueModel, so a group
         * resolves to the index of its first issue. It needs every group below the start node to
         * have at least one child; groups created by appendIssue always get a leaf somewhere
         * beneath them in the same call.
         */
        private fun findIssueIndex(node: IssueGroupNode): Int {
            val userObject = node.userObject
            if (userObject is IssueModel) return userObject.index
            return findIssueIndex(node.firstChild as IssueGroupNode)
        }
    }

    private val myTree: Tree
    private val usagesHost: FindUsagesModel
    /**
     * Kept in toolbar order, and appendIssue walks them in that order, so this order is also the
     * nesting order of the group levels.
     */
    private val myIssueGroupingActions: Array<FrontendUsageGroupingAction>
    private val configuration: ErrorTreeViewConfiguration
    private val myAutoscrollHandler: AutoScrollToSourceHandler
    private val myOccurenceNavigatorSupport: MyOccurenceNavigatorSupport
    /**
     * Set from the isCalculating listener and read by the renderer to decide whether the root
     * shows the animated icon.
     */
    private val isInProgress: AtomicBoolean
    private val loadingIconTimer: Timer
    private val myTreeCopyProvider: CopyProvider
    private val myTreeNavigatable: Navigatable
    /**
     * Holds the literal "Found issues"; incremental appends pass it as the expanded set, so only a
     * root with that exact title is auto-expanded.
     */
    private val defaultExpandedGroupSet: Set<Any>
    /**
     * Generation number raised by every rebuild; a pending batch compares its own copy against it
     * and stops once a newer rebuild has started.
     */
    private var usageAppendingCounter = 0
    /** Number of issues the current rebuild covers; later issues are appended as they arrive. */
    private var rebuiltIssueCount = 0


    init {
        myTree = Tree()
        usagesHost = project.solution.findUsagesHost
        configuration = ErrorTreeViewConfiguration.getInstance(project)
        // Autoscroll mode is read from and written to the project's ErrorTreeViewConfiguration
        // instead of a field of this panel.
        myAutoscrollHandler = object : AutoScrollToSourceHandler() {
            override fun isAutoScrollMode(): Boolean {
                return configuration.isAutoscrollToSource
            }

            override fun setAutoScrollMode(state: Boolean) {
                configuration.isAutoscrollToSource = state
            }
        }
        myOccurenceNavigatorSupport = MyOccurenceNavigatorSupport(model, myTree)
        this.isInProgress = AtomicBoolean(false)
        // Repaints the tree every 125 ms so the root's AnimatedIcon advances; the isCalculating
        // listener below starts and stops it.
        loadingIconTimer = TimerUtil.createNamedTimer("RiderInspectionResultPanel loading", 125) {
            this.myTree.repaint()
        }
        myTreeCopyProvider = object: CopyProvider {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            // Builds one line per selected node: tabs for depth, the node text, then the localized
            // issue count. Depth is the path length minus one, so the root gets no tab and a group
            // two levels below it (path of 3 nodes) gets two. The last message argument is 0 for
            // exactly one issue and 1 otherwise, selecting the singular or plural form. Nodes
            // holding any other object give empty strings, which the filter drops.
            private fun getSelectedText(): String {
                return myTree.selectionPaths
                    .orEmpty()
                    .map { it.path.size to (it.lastPathComponent as? IssueGroupNode) }
                    .map {
                        val depth = maxOf(0, it.first - 1)
                        val (_, treeNode) = it
                        if (treeNode == null) return@map ""
                        val groupingObject = treeNode.groupingObject
                        when (groupingObject) {
                            is String -> "\t".repeat(depth) + groupingObject +
                                    RdClientDotnetBundle.message("0.issue.1.choice.0.1.s", treeNode.issueCountInSubTree, if (treeNode.issueCountInSubTree == 1) 0 else 1)
                            is IssueModel -> "\t".repeat(depth) + groupingObject.text +
                                    RdClientDotnetBundle.message("0.issue.1.choice.0.1.s", treeNode.issueCountInSubTree, if (treeNode.issueCountInSubTree == 1) 0 else 1)
                            is IssueGroupingObjectModel -> "\t".repeat(depth) + groupingObject.text +
                                    RdClientDotnetBundle.message("0.issue.1.choice.0.1.s", treeNode.issueCountInSubTree, if (treeNode.issueCountInSubTree == 1) 0 else 1)
                            else -> ""
                        }
                    }
                    .filter(String::isNotEmpty)
                    .joinToString("\n")
            }

            // Copies only when the selection produced text, so a selection with nothing printable
            // leaves the clipboard as it was.
            override fun performCopy(dataContext: DataContext) {
                if (getSelectedText().isNotEmpty())
                    CopyPasteManager.getInstance().setContents(StringSelection(getSelectedText()))
            }

            override fun isCopyEnabled(dataContext: DataContext): Boolean {
                return getSelectedText().isNotEmpty()
            }

            override fun isCopyVisible(dataContext: DataContext): Boolean {
                return getSelectedText().isNotEmpty()
            }
        }

        // Exposed through the data context; it always claims it can navigate, and
        // navigateToSelection itself ignores empty or multi-node selections.
        myTreeNavigatable = object : Navigatable {
            override fun navigate(requestFocus: Boolean) {
                navigateToSelection(requestFocus)
            }

            override fun canNavigate(): Boolean {
                return true
            }

            override fun canNavigateToSource(): Boolean {
                return true
            }
        }

        // The tree and its handlers are set up first, and the grouping actions must exist before
        // rebuildTree because appendIssue reads their selection state.
        setUpTree(myTree)
        setContent(JBScrollPane(myTree))
        myIssueGroupingActions = createGroupingActions()
        rebuildTree()
        val leftToolbarPanel = JPanel(BorderLayout())
        leftToolbarPanel.add(createActionsToolbar(), BorderLayout.WEST)
        leftToolbarPanel.add(createGroupingToolbar(), BorderLayout.EAST)
        toolbar = leftToolbarPanel

        // The connection is tied to this panel's lifetime; any change to usage grouping rules
        // rebuilds the whole tree with the new grouping.
        val myBusConnection = project.messageBus.connect(this)
        myBusConnection.subscribe(UsageFilteringRuleProvider.RULES_CHANGED, Runnable { rebuildTree() })

        defaultExpandedGroupSet = setOf("Found issues")
        // The first issue triggers a full rebuild rather than an append, so the root title
        // switches from the no-issues text to the issues-found text. Later issues are added
        // incrementally. The issues there already are in the tree rebuilt above, so their replay is skipped.
        val shownIssues = model.issues.size
        model.issues.view(lifetime) { _, index, issue ->
            if (index < shownIssues) return@view
            if (model.issues.size == 1) rebuildTree()
            else appendIssue(issue)
        }

        // Mirrors the calculating flag into isInProgress and runs the repaint timer only while it
        // is true, so the spinner animates only during calculation.
        model.isCalculating.view(lifetime) { _, v ->
            isInProgress.set(v)
            if (v) loadingIconTimer.start() else loadingIconTimer.stop()
        }

    }

    /**
     * Discontiguous selection allows several nodes to be copied at once; navigation still needs
     * exactly one. The double click and Enter handlers edit source through the data context, where
     * uiDataSnapshot puts myTreeNavigatable.
     */
    private fun setUpTree(tree: Tree) {
        tree.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        tree.setCellRenderer(MyCellRenderer())
        myAutoscrollHandler.install(myTree)
        TreeUtil.installActions(tree)
        TreeUIHelper.getInstance().installTreeSpeedSearch(tree)
        EditSourceOnDoubleClickHandler.install(myTree)
        EditSourceOnEnterKeyHandler.install(myTree)
    }

    /**
     * The occurrence methods delegate to the support object, which steps through leaf nodes of
     * myTree.
     */
    override fun hasNextOccurence(): Boolean {
        return myOccurenceNavigatorSupport.hasNextOccurence()
    }

    override fun hasPreviousOccurence(): Boolean {
        return myOccurenceNavigatorSupport.hasPreviousOccurence()
    }

    override fun goNextOccurence(): OccurenceNavigator.OccurenceInfo {
        return myOccurenceNavigatorSupport.goNextOccurence()
    }

    override fun goPreviousOccurence(): OccurenceNavigator.OccurenceInfo {
        return myOccurenceNavigatorSupport.goPreviousOccurence()
    }

    override fun getNextOccurenceActionName(): String {
        return myOccurenceNavigatorSupport.getNextOccurenceActionName()
    }

    override fun getPreviousOccurenceActionName(): String {
        return myOccurenceNavigatorSupport.getPreviousOccurenceActionName()
    }

    /**
     * Data and action updates run on the EDT because they read the tree selection.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }


    /**
     * Adds the tree copy provider and the selection navigatable on top of the panel's default
     * data.
     */
    override fun uiDataSnapshot(sink: DataSink) {
        super.uiDataSnapshot(sink)
        sink.set(PlatformDataKeys.COPY_PROVIDER, myTreeCopyProvider)
        sink[CommonDataKeys.NAVIGATABLE] = myTreeNavigatable
    }

    /**
     * For each selected grouping action, finds the issue's group whose id matches the rule and
     * descends into that child group, creating it if needed. A group with empty text skips only
     * that level. Example: with Severity and File selected, an issue grouped as Warning and Foo.cs
     * lands under root, then Warning, then Foo.cs. A node whose user object is in expandedGroups
     * is expanded when it holds exactly one child, which is when its first child group has just
     * been added.
     */
    private fun appendIssue(item: IssueModel, expandedGroups: Set<Any> = defaultExpandedGroupSet) {
        val root = myTree.model.root
        var currentNode = root as IssueGroupNode
        myIssueGroupingActions.forEach { action ->
            if (action.isSelected(
                    AnActionEvent.createFromDataContext(
                        "unknown",
                        null
                    ) { })
            ) {
                item.groups.firstOrNull { g -> g.groupId == action.groupingRuleModel.id }?.let {
                    if (it.text.isEmpty()) return@forEach
                    val subGroup = currentNode.getSubGroup(it)
                    if (currentNode.childCount == 1 && currentNode.userObject in expandedGroups) myTree.expandPath(
                        TreePath(currentNode.path)
                    )
                    currentNode = subGroup
                }
            }
        }

        // Checked before the leaf is inserted, so the final group is expanded when it already
        // holds exactly one child, that is, as its second issue arrives.
        if (currentNode.childCount == 1 && currentNode.userObject in expandedGroups) myTree.expandPath(
            TreePath(
                currentNode.path
            )
        )
        // Counts are raised along the path from the final group up to the root before the leaf
        // exists; each step notifies the model so the grey count text is redrawn.
        currentNode.incrementIssueCount()
        val newLeaf = IssueGroupNode(item)
        val treeModel = myTree.model as DefaultTreeModel
        // Inserted at the end, so leaves keep their arrival order within a group.
        treeModel.insertNodeInto(newLeaf, currentNode, currentNode.childCount)

    }

    private fun createActionsToolbar(): JComponent {
        ThreadingAssertions.assertEventDispatchThread()
        val actionGroup = DefaultActionGroup()
        for (action in createTreeActions()) {
            actionGroup.add(action)
        }
        return createToolbar(actionGroup)
    }

    private fun createToolbar(actionGroup: DefaultActionGroup): JComponent {
        ApplicationManager.getApplication().assertIsDispatchThread()
        // The false argument gives a vertical toolbar; the target component is this panel, so the
        // actions read its data snapshot.
        val actionToolbar = ActionManager.getInstance().createActionToolbar("UsageViewToolbar", actionGroup, false)
        actionToolbar.setTargetComponent(this)

        return actionToolbar.component
    }

    private fun createGroupingActions(): Array<FrontendUsageGroupingAction> {
        // Only configurable rules from the find-usages host are offered, minus the code-structure
        // ids listed here. They are appended after the three issue rules below, so their levels
        // nest beneath those.
        val rules = getRules(usagesHost)
            .filter { it.configurable }
            .filter { it.id !in listOf("Namespace", "Type", "Member", "OccurrenceType") }
        // Severity, category and type rules are created here; their ids are what appendIssue
        // matches against the group ids carried by each IssueModel.
        val groupingActions: MutableList<FrontendUsageGroupingAction> = arrayListOf(
            FrontendUsageGroupingAction(
                null,
                usagesHost,
                RdUsageGroupingRule(
                    "Severity",
                    RdClientDotNetInspectionsBundle.message("usageGrouping.severity"),
                    null, Int.MAX_VALUE, true, true, true, true, null, false
                ),
                ReSharperIcons.SolutionAnalysis.SolutionAnalysisWarning
            ),
            FrontendUsageGroupingAction(
                null,
                usagesHost,
                RdUsageGroupingRule(
                    "IssueCategory",
                    RdClientDotNetInspectionsBundle.message("usageGrouping.issueCategory"),
                    null, Int.MAX_VALUE, true, true, true, true, null, false
                ),
                RiderIcons.Inspections.IssueGroupCategory
            ),
            FrontendUsageGroupingAction(
                null,
                usagesHost,
                RdUsageGroupingRule(
                    "IssueType",
                    RdClientDotNetInspectionsBundle.message("usageGrouping.issueType"),
                    null, Int.MAX_VALUE, true, true, true, true, null, false
                ),
                RiderIcons.Inspections.IssueGroupType
            )
        )

        groupingActions += rules.map {
            FrontendUsageGroupingAction(
                null,
                usagesHost,
                it,
                tryGetRiderIconForGropingRuleId(it.id) ?: it.icon?.fromModel()
            )
        }

        return groupingActions.toTypedArray()
    }

    /**
     * Records the user object of every expanded node before the model is replaced, so the batches
     * can re-expand new groups whose grouping object equals an old one. Matching goes through the
     * equals and hashCode of those objects.
     */
    private fun rebuildTree() {
        val expandedGroups = HashSet<Any>()
        myTree.getExpandedDescendants(TreePath(myTree.model.root))?.iterator()?.asSequence()?.forEach {
            val node = it.lastPathComponent as? IssueGroupNode ?: return@forEach
            expandedGroups.add(node.userObject)
        }

        // The root title depends on whether any issue exists yet, which is why the first arriving
        // issue triggers a rebuild.
        val group = IssueGroupNode(
            if (model.issues.isNotEmpty())
                RdClientDotNetInspectionsBundle.message("inspection.result.root.node.title.when.issue.found") else
                RdClientDotNetInspectionsBundle.message("inspection.result.root.node.title.when.no.issue.found")
        )

        myTree.model = DefaultTreeModel(group)

        // Raising the counter stops batches still queued from an earlier rebuild.
        // rebuiltIssueCount fixes how many issues these batches cover; issues arriving later are
        // appended by the view listener.
        usageAppendingCounter++
        rebuiltIssueCount = model.issues.size
        // The first chunk runs right away, inside this call.
        appendIssuesBatch(usageAppendingCounter, this, expandedGroups, 0)

    }

    private fun createGroupingToolbar(): JComponent {
        ThreadingAssertions.assertEventDispatchThread()
        val actionGroup = DefaultActionGroup()
        for (action in myIssueGroupingActions) {
            actionGroup.add(action)
        }
        return createToolbar(actionGroup)
    }

    /**
     * Expand all and collapse all register shortcuts on the panel component, and they are
     * unregistered when the panel is disposed.
     */
    private fun createTreeActions(): Array<AnAction> {
        ThreadingAssertions.assertEventDispatchThread()
        val expander = DefaultTreeExpander(myTree)
        val commonActionsManager = CommonActionsManager.getInstance()
        val expandAllAction = commonActionsManager.createExpandAllAction(expander, component)
        val collapseAllAction = commonActionsManager.createCollapseAllAction(expander, component)
        Disposer.register(this) {
            expandAllAction.unregisterCustomShortcutSet(component)
            collapseAllAction.unregisterCustomShortcutSet(component)
        }

        return arrayOf(
            commonActionsManager.createPrevOccurenceAction(this),
            commonActionsManager.createNextOccurenceAction(this),
            Separator(),
            expandAllAction, collapseAllAction, Separator(), myAutoscrollHandler.createToggleAction()
        )
    }

    /**
     * Ignores empty and multi-node selections. An issue leaf fires navigateTo with its index; a
     * group fires navigateToGroup with its group id and the index of its first issue. The root,
     * which holds a String, fires nothing.
     */
    private fun navigateToSelection(activate: Boolean) {
        val selectionPaths = myTree.selectionPaths ?: return
        if (selectionPaths.size != 1) {
            return
        }
        val treePath = selectionPaths[0]
        val node = treePath.lastPathComponent as IssueGroupNode
        val groupingObject = node.groupingObject
        if (groupingObject is IssueModel) {
            model.navigateTo.fire(InspectionResultNavigateTo(groupingObject.index, activate))
        } else if (groupingObject is IssueGroupingObjectModel) {
            val groupId = groupingObject.groupId
            model.navigateToGroup.fire(RdUsageGroupNavigationData(findIssueIndex(node), groupId, activate))
        }
    }

    // Appends issues in chunks of 1000; a batch left over from an earlier rebuild stops once the counter has moved on.
    private fun appendIssuesBatch(
        counter: Int,
        panel: RiderInspectionsResultPanel,
        expanded: HashSet<Any>,
        start: Int
    ) {
        // A batch from an older rebuild returns here without touching the new tree.
        if (counter != panel.usageAppendingCounter) return
        // Example: for 2500 issues the first call adds 0 to 999, then invokeLater adds 1000 to
        // 1999 and later 2000 to 2499. The EDT can repaint and handle input between chunks.
        val limit = minOf(start + 1000, panel.rebuiltIssueCount)
        for (i in start until limit) {
            panel.appendIssue(panel.model.issues[i], expanded)
        }

        if (start + 1000 < panel.rebuiltIssueCount) {
            SwingUtilities.invokeLater { appendIssuesBatch(counter, panel, expanded, start + 1000) }
        }
    }

    /**
     * Signals close to the model and stops the timer. The bus connection and shortcut cleanup are
     * registered with this panel as their parent.
     */
    override fun dispose() {
        model.close.fire()
        loadingIconTimer.stop()
    }

    /**
     * A node holds the root title, a group or a single issue, and groupingObject is also its user
     * object. Child groups are looked up in subGroupMap by grouping object, so issues with equal
     * group values share a node. It is an inner class so it can reach the current model of myTree.
     */
    inner class IssueGroupNode(val groupingObject: Any) : DefaultMutableTreeNode(groupingObject) {
        private val subGroupMap = HashMap<Any, IssueGroupNode>()
    /**
     * Number of issue leaves anywhere below this node; it stays zero on a leaf.
     */
    var    issueCountInSubTree: Int = 0
        private set

        /**
         * Recurses up to the root, so each appended issue costs one increment and one nodeChanged
         * per ancestor level.
         */
        fun incrementIssueCount() {
            this.issueCountInSubTree++
            val treeModel = myTree.model as DefaultTreeModel
            treeModel.nodeChanged(this)
            val parentNode = this.parent as? IssueGroupNode ?: return
            parentNode.incrementIssueCount()
        }

        /**
         * Returns the child for an equal grouping object, or appends a new one at the end, so
         * groups appear in first-seen order.
         */
        fun getSubGroup(subGroupingObject: Any): IssueGroupNode {
            val existingGroup = subGroupMap[subGroupingObject]
            if (existingGroup != null) return existingGroup
            val newGroup = IssueGroupNode(subGroupingObject)
            (myTree.model as DefaultTreeModel).insertNodeInto(newGroup, this, this.childCount)
            subGroupMap[subGroupingObject] = newGroup
            return newGroup
        }
    }

    private inner class MyCellRenderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean
        ) {
            if (value == null) return
            val treeNode = value as IssueGroupNode
            val groupingObject = treeNode.groupingObject
            when {
                groupingObject is IssueGroupingObjectModel -> {
                    append(groupingObject.text)

                    // Category and type groups get fixed icons; other groups use the icon sent
                    // with the group, which may be none.
                    when (groupingObject.groupId) {
                        "IssueCategory" -> icon = RiderIcons.Inspections.IssueGroupCategory
                        "IssueType" -> icon = RiderIcons.Inspections.IssueGroupType
                        else -> icon = groupingObject.icon?.fromModel()
                    }

                }
                groupingObject is IssueModel -> {
                    append(groupingObject.text)
                    icon = groupingObject.icon?.fromModel()
                }
                // Only the root holds a String; it is drawn bold and shows the spinner while
                // calculation runs.
                groupingObject is String -> {
                    if (isInProgress.get()) icon = AnimatedIcon.Default.INSTANCE
                    append(groupingObject, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                }
            }

            // The grey count suffix is added only for nodes with issues below them, so leaves and
            // an empty root show none.
            if (treeNode.issueCountInSubTree > 0)
                append(
                    RdClientDotnetBundle.message(
                        "0.issue.1.choice.0.1.s",
                        treeNode.issueCountInSubTree,
                        if (treeNode.issueCountInSubTree == 1) 0 else 1
                    ), SimpleTextAttributes.GRAYED_ATTRIBUTES
                )
        }
    }

    /**
     * Only leaf nodes get a navigatable, so next and previous step through issues and skip groups.
     */
    inner class MyOccurenceNavigatorSupport(private val model: InspectionResultsModel, tree: Tree) : OccurenceNavigatorSupport(tree) {
        override fun createDescriptorForNode(node: DefaultMutableTreeNode): Navigatable? {
            return if (node is IssueGroupNode) {
                if (node.isLeaf) createNavigatableForNode(node) else null
            } else null
        }

        private fun createNavigatableForNode(node: IssueGroupNode): Navigatable {
            return object : Navigatable {
                override fun navigate(requestFocus: Boolean) {
                    navigateToNode(node, requestFocus)
                }

                override fun canNavigate(): Boolean {
                    return true
                }

                override fun canNavigateToSource(): Boolean {
                    return true
                }
            }
        }

        /**
         * Same dispatch as navigateToSelection, but for a given node. The model here is the
         * constructor parameter, which the panel passes as its own model.
         */
        fun navigateToNode(node: IssueGroupNode, requestFocus: Boolean) {
            val groupingObject = node.groupingObject
            if (groupingObject is IssueModel) {
                model.navigateTo.fire(InspectionResultNavigateTo(groupingObject.index, requestFocus))
            } else if (groupingObject is IssueGroupingObjectModel) {
                val groupId = groupingObject.groupId
                model.navigateToGroup.fire(RdUsageGroupNavigationData(findIssueIndex(node), groupId, requestFocus))
            }
        }

        /**
         * Action names shown for the previous and next buttons, taken from the bundle.
         */
        override fun getNextOccurenceActionName(): String {
            return RdClientDotnetBundle.message("action.next.issue.text")
        }

        override fun getPreviousOccurenceActionName(): String {
            return RdClientDotnetBundle.message("action.previous.issue.text")
        }
    }

}
