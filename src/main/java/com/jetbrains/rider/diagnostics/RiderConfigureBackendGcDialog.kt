/*
 * Builds a dialog that lets the user override .NET garbage-collector environment variables for the
 * backend, stored as "-Drider.backend." system-property lines in the IDE's user VM options file.
 * State is loaded once from that file when the dialog is built. It is then changed by the value
 * column's editors, the Space/Enter keys and the Alt+Enter popup. Each change fires
 * State.onChange, which rebuilds both text panes and repaints the table. Row numbers are used
 * throughout as direct indices into knownOptions, so list order and row order must match.
 * Confirming writes every known option back to the file and restarts the application.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Pair
import com.intellij.ui.BooleanTableCellEditor
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.JBSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.SpeedSearchComparator
import com.intellij.ui.TableCellState
import com.intellij.ui.TableSpeedSearch
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.ui.table.JBTable
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseEternal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.ui.RiderUI
import com.jetbrains.rider.ui.getPx

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files

import javax.swing.AbstractCellEditor
import javax.swing.Action
import javax.swing.DefaultComboBoxModel
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextPane
import javax.swing.ListSelectionModel
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext

/**
 * The dialog owns one State, one table and two read-only text panes: a summary of all overridden
 * variables and the details of the selected row. Row n of the table is knownOptions[n].
 */
@Suppress("LeakingThis", "UsagePropertyAccessor")
class RiderConfigureBackendGcDialog(val project: Project?) : DialogWrapper(project) {
    /**
     * Order here is the row order of the table. Boolean options are stored as "0"/"1", and Hex and
     * Mem options as base-16 text. For example, enabling Heap count writes its default 16 as "10",
     * and the Heap limit percent default 75 is written as "4b".
     */
    val knownOptions: List<OptionDescriptor> = listOf(
        BoolOptionDescriptor(
            "DOTNET_gcServer",
            "Workstation/Server mode",
            "Configures whether the application uses workstation garbage collection or server garbage collection",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#workstation-vs-server",
            "Workstation",
            "Server"
        ),
        BoolOptionDescriptor(
            "DOTNET_gcConcurrent",
            "Background GC",
            "Configures whether background (concurrent) garbage collection is enabled",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#background-gc",
            "Non-concurrent GC",
            "Background GC"
        ),
        HexOptionDescriptor(
            "DOTNET_GCHeapCount",
            "Heap count",
            "Limits the number of heaps created by the garbage collector. Applies to server garbage collection only.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#heap-count",
            16,
            0,
            64
        ),
        BoolOptionDescriptor(
            "DOTNET_GCCpuGroup",
            "CPU groups",
            "Configures whether the garbage collector uses CPU groups or not.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#cpu-groups",
            "Disabled",
            "Enabled"
        ),
        BoolOptionDescriptor(
            "DOTNET_GCNoAffinitize",
            "Affinitize",
            "Specifies whether to affinitize garbage collection threads with processors. To affinitize a GC " +
                    "thread means that it can only run on its specific CPU. A heap is created for each GC thread.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#affinitize",
            "Affinitize",
            "Don't affinitize"
        ),
        HexOptionDescriptor(
            "DOTNET_GCHeapHardLimitPercent",
            "Heap limit percent",
            "Specifies the allowable GC heap usage as a percentage of the total physical memory.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#heap-limit-percent",
            75,
            0,
            100
        ),
        MemOptionDescriptor(
            "DOTNET_GCHeapHardLimit",
            "Heap limit",
            "Specifies the maximum commit size, in bytes, for the GC heap and GC bookkeeping.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#heap-limit",
            0
        ),
        MemOptionDescriptor(
            "DOTNET_GCHeapHardLimitSOH",
            "Per-object-heap limit (SOH)",
            "Allowable heap usage on a per-object-heap basis (SOH)",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#per-object-heap-limits",
            0
        ),
        MemOptionDescriptor(
            "DOTNET_GCHeapHardLimitLOH",
            "Per-object-heap limit (LOH)",
            "Allowable heap usage on a per-object-heap basis (LOH)",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#per-object-heap-limits",
            0
        ),
        MemOptionDescriptor(
            "DOTNET_GCHeapHardLimitPOH",
            "Per-object-heap limit (POH)",
            "Allowable heap usage on a per-object-heap basis (POH)",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#per-object-heap-limits",
            0
        ),
        HexOptionDescriptor(
            "DOTNET_GCHighMemPercent",
            "High memory percent",
            "Memory load is indicated by the percentage of physical memory in use. By default, when the physical " +
                    "memory load reaches 90%, garbage collection becomes more aggressive about doing full, compacting " +
                    "garbage collections to avoid paging. When memory load is below 90%, GC favors background " +
                    "collections for full garbage collections, which have shorter pauses but don't reduce the total heap size " +
                    "by much. On machines with a significant amount of memory (80GB or more), the default load threshold is " +
                    "between 90% and 97%.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#high-memory-percent",
            75,
            0,
            100
        ),
        BoolOptionDescriptor(
            "DOTNET_GCRetainVM",
            "Retain VM",
            "Configures whether segments that should be deleted are put on a standby list for future use or " +
                    "are released back to the operating system (OS).",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#retain-vm",
            "Release to OS",
            "Put on standby"
        ),
        BoolOptionDescriptor(
            "DOTNET_GCLargePages",
            "Large pages",
            "Specifies whether large pages should be used when a heap hard limit is set",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#large-pages",
            "Disabled",
            "Enabled"
        ),
        BoolOptionDescriptor(
            "DOTNET_gcAllowVeryLargeObjects",
            "Allow large objects",
            "Configures garbage collector support on 64-bit platforms for arrays that are greater than 2 " +
                    "gigabytes (GB) in total size.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#allow-large-objects",
            "Disabled",
            "Enabled"
        ),
        MemOptionDescriptor(
            "DOTNET_GCLOHThreshold",
            "Large object heap threshold",
            "Specifies the threshold size, in bytes, that causes objects to go on the large object heap (LOH). " +
                    "The default threshold is 85000 bytes.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#large-object-heap-threshold",
            0
        ),
        HexOptionDescriptor(
            "DOTNET_GCConserveMemory",
            "Conserve memory",
            "* Configures the garbage collector to conserve memory at the expense of more frequent garbage " +
                    "collections and possibly longer pause times.\n" +
                    "* Default value is 0 - this implies no change.\n" +
                    "* Besides the default value 0, values between 1 and 9 (inclusive) are valid. The higher " +
                    "the value, the more the garbage collector tries to conserve memory and thus to keep the " +
                    "heap small.\n" +
                    "* If the value is non-zero, the large object heap will be compacted automatically if it " +
                    "has too much fragmentation.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#conserve-memory",
            0,
            0,
            9
        ),
        BoolOptionDescriptor(
            "DOTNET_GCDynamicAdaptationMode",
            "Dynamic adaptation to application sizes (DATAS)",
            "Configures the garbage collector to use DATAS. DATAS adapts to application memory requirements, " +
                    "meaning the app heap size should be roughly proportional to the long-lived data size.",
            "https://learn.microsoft.com/en-us/dotnet/core/runtime-config/garbage-collector#dynamic-adaptation-to-application-sizes-datas",
            "Disabled",
            "Enabled"
        )
    )

    /**
     * Base description of one environment variable. defaultValue is the exact text written into
     * State when the user switches the override on, so it must already be in the encoding the
     * subclass expects.
     */
    open class OptionDescriptor(
        val envVarKey: String,
        val title: String,
        val description: String,
        val url: String,
        val defaultValue: String
    ) {
        // Opened from the underlined "Read more" text in the selection pane and from the popup's
        // docs action.
        fun openUrl() {
            BrowserUtil.browse(url)
        }
    }

    /**
     * Always defaults to "0", so turning the override on selects falseTitle first. The value
     * column maps "1" to trueTitle and any other text to falseTitle.
     */
    class BoolOptionDescriptor(
        envVarKey: String,
        title: String,
        description: String,
        url: String,
        val falseTitle: String,
        val trueTitle: String
    ) : OptionDescriptor(envVarKey, title, description, url,"0")

    /**
     * Holds an integer stored as lowercase hex. minValue and maxValue only bound the spinner in
     * the value column; values read from the file are not checked against them.
     */
    class HexOptionDescriptor(
        envVarKey: String,
        title: String,
        description: String,
        url: String,
        defaultValue: Int,
        val minValue: Int,
        val maxValue: Int
    ) : OptionDescriptor(envVarKey, title, description, url, defaultValue.toString(16)) {
        /**
         * Returns null both when the option is not overridden and when the stored text is not
         * valid hex. For example, "4b" gives 75.
         */
        fun getCurrentDecimalValue(state: State): Int? = state[this]?.toIntOrNull(16)
    }

    /**
     * Holds a byte count stored as hex, which the editor shows in whole megabytes. The default 0
     * becomes "0".
     */
    class MemOptionDescriptor(
        envVarKey: String,
        title: String,
        description: String,
        url: String,
        defaultValue: Int
    ) : OptionDescriptor(envVarKey, title, description, url, defaultValue.toString(16)) {
        /**
         * Uses integer division, so sub-megabyte remainders are dropped. For example, "C8000000"
         * is 3355443200 bytes, which gives 3200 MB.
         */
        fun getCurrentSizeInMb(state: State): Int? = state[this]?.toLongOrNull(16)?.div(1024)?.div(1024)?.toInt()
    }

    /**
     * Mutable map from envVarKey to the raw stored text. A key being present is what "overridden"
     * means. The map can also hold keys read from the file that are not in knownOptions; those are
     * never shown or written back.
     */
    class State(
        private val values: MutableMap<String, String>,
        private val knownOptions: List<OptionDescriptor>
    ) {
        /**
         * Fired by every set and toggle. The dialog subscribes once and rebuilds the panes and
         * repaints the table on each fire.
         */
        val onChange: ISignal<Unit> = Signal()

        /**
         * Produces one pair per known option: the full property name and either "=value" or null
         * when the option is not overridden. All keys are handed to VMOptions.setOptions in a
         * single call.
         */
        fun saveToUserOptionsFile() {
            val options = knownOptions
                .map { Pair("$VM_OPTION_PREFIX${it.envVarKey}", this[it]?.let { value -> "=$value" }) }
                .toList()

            VMOptions.setOptions(options)
        }

        /**
         * Checks only whether the key is present, not its value. An override equal to the default
         * still counts as overridden and is written out.
         */
        fun has(option: OptionDescriptor) = values.containsKey(option.envVarKey)

        fun toggle(option: OptionDescriptor?) {
            // A null option, for example when no row is selected, is ignored.
            if (option != null) toggle(option, !has(option))
        }

        /**
         * Enabling an absent option writes its defaultValue, and disabling a present one removes
         * it. Any other combination changes nothing.
         */
        fun toggle(option: OptionDescriptor, isEnabled: Boolean) {
            if (!has(option) && isEnabled) {
                set(option, option.defaultValue)
            } else if (has(option) && !isEnabled) {
                set(option, null)
            }
            // Fires even when nothing changed. A real change goes through set, which has already
            // fired once.
            onChange.fire()
        }

        operator fun get(option: OptionDescriptor): String? {
            return values[option.envVarKey]
        }

        /**
         * A null value removes the override, so the option falls back to the runtime default and
         * disappears from the summary pane.
         */
        operator fun set(option: OptionDescriptor, value: String?) {
            if (value == null) values.remove(option.envVarKey)
            else values[option.envVarKey] = value

            onChange.fire()
        }

        companion object {
            /**
             * Prepended to envVarKey both when parsing and when saving, so the two directions must
             * keep using the same constant.
             */
            private const val VM_OPTION_PREFIX = "-Drider.backend."

            /**
             * A missing file, a read failure or any other exception all produce an empty State,
             * meaning no overrides.
             */
            fun readFromUserOptionsFile(knownOptions: List<OptionDescriptor>): State {
                return try {
                    val userOptionsFile = VMOptions.getUserOptionsFile()
                    if (userOptionsFile != null && Files.exists(userOptionsFile)) {
                        val allLines = Files.readAllLines(userOptionsFile, VMOptions.getFileCharset())
                        // Only lines starting with the prefix are kept. For example,
                        // "-Drider.backend.DOTNET_GCHeapCount=10" becomes key DOTNET_GCHeapCount
                        // with value "10". The split stops at the first '=', so any later '='
                        // stays in the value.
                        val values = allLines.filter { it.startsWith(VM_OPTION_PREFIX) }
                            .map { it.removePrefix(VM_OPTION_PREFIX) }
                            .fold(mutableMapOf<String, String>()) { acc, line ->
                                val parts = line.split('=', limit = 2)
                                // Lines without '=' are skipped. If a key appears more than once,
                                // the later line wins.
                                if (parts.size == 2) acc[parts[0]] = parts[1]
                                acc
                            }
                        State(values, knownOptions)
                    } else {
                        State(mutableMapOf(), knownOptions)
                    }
                } catch (_: Exception) {
                    State(mutableMapOf(), knownOptions)
                }
            }
        }
    }

    /**
     * Each JBColor pairs a light-theme colour with a dark-theme colour for the text panes.
     */
    object DetailColors {
        val HEADER: JBColor = JBColor(Color(0xff8c00), Color(0x9f6b00))
        val ENV_VAR = JBColor(Color(0x8b008b), Color(0x9776a9))
        val VALUE = JBColor(Color(0x009600), Color(0x629655))
        val LINK: JBColor = JBColor.BLUE
        val DEFAULT: JBColor = JBColor.GRAY
    }

    /**
     * Must be initialised before the table model and the table, because both receive this dialog
     * during construction.
     */
    internal val state = State.readFromUserOptionsFile(knownOptions)
    private val tableModel = RiderConfigureBackendGcDialogTableModelClosure(this)
    private val table = RiderConfigureBackendGcDialogTableClosure(this, tableModel)
    private val effectiveDetailsPane = JTextPane()
    private val selectionDetailsPane = JTextPane()

    init {
        // Columns come from the model, and a header is attached explicitly. Single selection keeps
        // selectedRow as the one row shown in the detail pane.
        table.createDefaultColumnsFromModel()
        table.tableHeader = JTableHeader(table.columnModel)
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.setDefaultRenderer(
            String::class.java, object : ColoredTableCellRenderer() {
                // Renders plain text cells in grey when their row is not overridden. Speed-search
                // matches are then highlighted on top.
                override fun customizeCellRenderer(
                    table: JTable,
                    value: Any?,
                    selected: Boolean,
                    hasFocus: Boolean,
                    row: Int,
                    column: Int
                ) {
                    value?.toString()?.let { text ->
                        // Highlight default value
                        var attributes = SimpleTextAttributes.REGULAR_ATTRIBUTES
                        // The bounds check guards against row numbers outside knownOptions.
                        if (row >= 0 && row < knownOptions.size) {
                            val option = knownOptions[row]
                            if (!state.has(option)) attributes = SimpleTextAttributes.GRAY_ATTRIBUTES
                        }

                        this.append(text, attributes)
                    }
                    SpeedSearchUtil.applySpeedSearchHighlighting(this@RiderConfigureBackendGcDialog.table, this, true, selected)
                }
            }
        )
        table.setDefaultRenderer(Boolean::class.java, BooleanTableCellRenderer())
        table.setDefaultEditor(Boolean::class.java, BooleanTableCellEditor())
        // Space and Enter both flip the selected option's override. Alt+Enter opens the same
        // action popup as the mouse listener may use.
        RiderUI.overrideKeyStroke(table, "SPACE") { toggleSelectedOption(table) }
        RiderUI.overrideKeyStroke(table, "ENTER") { toggleSelectedOption(table) }
        RiderUI.overrideKeyStroke(table, "alt ENTER") { showActionPopup(table, table) }
        table.addMouseListener(RiderConfigureBackendGcDialogTableClosure2x5(table, this))

        val search = TableSpeedSearch.installOn(table)
        search.comparator = SpeedSearchComparator(false)

        val columnModel = table.columnModel
        // One DescriptorColumn instance acts as both renderer and editor for the value column, so
        // both paths build their component from the same State.
        val valueEditor = DescriptorColumn(state, knownOptions)
        columnModel.getColumn(Index.OVERRIDE).maxWidth = JBUIScale.scale(100)
        columnModel.getColumn(Index.VALUE).cellEditor = valueEditor
        columnModel.getColumn(Index.VALUE).cellRenderer = valueEditor

        // The only underlined text in this pane is "Read more". Clicking it opens the
        // documentation of the selected row's option, and clicks anywhere else are ignored.
        selectionDetailsPane.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val row = table.selectedRow
                if (row < 0 || row >= knownOptions.size) return

                val descriptor = knownOptions[row]
                try {
                    // Errors from mapping the click point to a document position are swallowed, so
                    // a stray click never escapes the listener.
                    val pos = selectionDetailsPane.viewToModel2D(e.point)
                    val element = selectionDetailsPane.styledDocument.getCharacterElement(pos)
                    if (StyleConstants.isUnderline(element.attributes)) {
                        descriptor.openUrl()
                    }
                } catch (_: Exception) {
                }
            }
        })

        title = RdClientDotnetBundle.message("action.RiderConfigureBackendGcAction.text")
        // DialogWrapper.init() calls createCenterPanel, which needs the table and both panes
        // already built. pack() then sizes the window to the panel's preferred size.
        init()
        pack()

        // Subscribed for the dialog's whole lifetime. Every State change rebuilds both panes and
        // repaints the table.
        state.onChange.adviseEternal { refreshDetails() }

        table.selectionModel.addListSelectionListener {
            showSelectionDetails()
        }
        // Fills the panes once at startup, since no change has fired yet.
        refreshDetails()
    }

    private fun showActionPopup(table: RiderConfigureBackendGcDialogTableClosure, component: Component) {
        // Nothing happens if no row is selected.
        val descriptor = table.selectedOption ?: return

        val context = DataManager.getInstance().getDataContext(component)

        val popup = createPopup(descriptor, context)
        popup.showInBestPositionFor(context)
    }

    /**
     * Delegates to the nullable toggle, so pressing Space or Enter with no selection has no
     * effect.
     */
    private fun toggleSelectedOption(table: RiderConfigureBackendGcDialogTableClosure) = state.toggle(table.selectedOption)

    /**
     * Builds a two-entry popup with numbered items. The first entry toggles the override for the
     * given descriptor, and the second is built from the descriptor and the docs label.
     */
    internal fun createPopup(descriptor: OptionDescriptor, dataContext: DataContext) : ListPopup {
        val popupFactory = JBPopupFactory.getInstance()
        val title = RdClientDotnetBundle.message("popup.title.actions.with.alt.enter", descriptor.title)
        val group = DefaultActionGroup().apply {
            add(object : AnAction(RiderSettingsBundle.message("RiderConfigureBackendGcDialog.toggle")) {
                override fun actionPerformed(e: AnActionEvent) = state.toggle(descriptor)
            })
            add(RiderConfigureBackendGcDialogCreatePopupClosure1x2(descriptor, RiderSettingsBundle.message("RiderConfigureBackendGcDialog.showDocs")))
        }
        return popupFactory.createActionGroupPopup(
            title, group, dataContext, JBPopupFactory.ActionSelectionAid.NUMBERING, false)
    }

    /**
     * Moves the caret to the end and sets the input attributes there, so that replaceSelection
     * inserts the text in that style. Calling it repeatedly therefore builds the pane up piece by
     * piece, each piece with its own colour and underline.
     */
    private fun JTextPane.appendText(content: @NlsSafe String, color: Color, underline: Boolean = false) {
        this.caretPosition = this.document.length

        val styleContext = StyleContext.getDefaultStyleContext()
        var attrs = SimpleAttributeSet.EMPTY
        attrs = styleContext.addAttribute(attrs, StyleConstants.FontFamily, "Lucida Console")
        attrs = styleContext.addAttribute(attrs, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
        attrs = styleContext.addAttribute(attrs, StyleConstants.Foreground, color)
        attrs = styleContext.addAttribute(attrs, StyleConstants.Underline, underline)

        this.setCharacterAttributes(attrs, false)
        this.replaceSelection(content)
    }

    /**
     * Writes one "KEY=value" line. If the option is not overridden, only "KEY=" is written. For
     * example, an overridden heap count of "10" gives "DOTNET_GCHeapCount=10 # Decimal value: 16".
     */
    private fun JTextPane.appendOption(option: OptionDescriptor) {
        this.appendText(option.envVarKey, DetailColors.ENV_VAR)
        this.appendText("=", DetailColors.DEFAULT)

        if (state.has(option)) {
            this.appendText(state[option].toString(), DetailColors.VALUE)

            if (option is HexOptionDescriptor) {
                this.appendText(" # Decimal value: ${option.getCurrentDecimalValue(state)}", DetailColors.DEFAULT)
            } else if (option is MemOptionDescriptor) {
                this.appendText(" # ${option.getCurrentSizeInMb(state)} MB", DetailColors.DEFAULT)
            }
        }
        this.appendText("\n", DetailColors.DEFAULT)
    }

    /**
     * Clears the pane and lists only the overridden options, in knownOptions order. With no
     * overrides, only the header remains.
     */
    private fun showEffectiveDetails(): JTextPane {
        val pane = this.effectiveDetailsPane
        pane.text = ""

        pane.appendText("Effective Environment Variables:\n", DetailColors.HEADER)
        knownOptions.filter { this.state.has(it) }.forEach { pane.appendOption(it) }

        pane.updateUI()
        return effectiveDetailsPane
    }

    /**
     * Clears the pane first, so with no valid selection it is left empty. Otherwise it shows the
     * value line, the title, the description and an underlined link, which the click listener
     * relies on.
     */
    private fun showSelectionDetails(): JTextPane {
        val pane = this.selectionDetailsPane
        pane.text = ""

        val selectedRow = table.selectedRow
        if (selectedRow < 0 || selectedRow >= knownOptions.size) return selectionDetailsPane

        val option = knownOptions[selectedRow]
        pane.appendText("Selected Variable:\n", DetailColors.HEADER)
        pane.appendOption(option)
        pane.appendText("${option.title}\n",DetailColors.DEFAULT)
        pane.appendText("${option.description}\n",DetailColors.DEFAULT)
        pane.appendText("Read more", DetailColors.LINK, true)

        pane.updateUI()
        return selectionDetailsPane
    }

    /**
     * Also repaints the table, so the grey default rendering and the value cells follow the new
     * State.
     */
    private fun refreshDetails() {
        showEffectiveDetails()
        showSelectionDetails()
        table.updateUI()
    }

    /**
     * The table sits on the left, and on the right a vertical split gives 60% of the height to the
     * effective summary and the rest to the selection details.
     */
    override fun createCenterPanel(): JPanel {
        val panel = JPanel(BorderLayout())

        val tableSplitter = JBSplitter()
        tableSplitter.firstComponent = JBScrollPane(table)

        // Vertical split between effectiveDetailsPane and selectionDetailsPane
        val documentationSplitter = JBSplitter(true, 0.6f)
        documentationSplitter.firstComponent = effectiveDetailsPane
        documentationSplitter.secondComponent = selectionDetailsPane
        tableSplitter.secondComponent = documentationSplitter

        panel.add(tableSplitter, BorderLayout.CENTER)

        panel.preferredSize = defaultSize

        return panel
    }

    override fun getPreferredFocusedComponent(): JBTable = table

    /**
     * Relabels OK with the IDE's "download and restart" text, because accepting the dialog
     * restarts the application.
     */
    override fun getOKAction(): Action {
        val action = super.getOKAction()
        action.putValue(Action.NAME, IdeBundle.message("updates.download.and.restart.button"))
        return action
    }

    /**
     * Saving happens before the dialog closes. The restart is queued with invokeLater so it runs
     * after the dialog has finished closing. Cancel writes nothing.
     */
    override fun doOKAction() {
        state.saveToUserOptionsFile()
        super.doOKAction()

        val app = ApplicationManager.getApplication()
        app.invokeLater { restartApplication(app) }
    }

    /**
     * Builds a fresh component on every render or edit call. Editors write straight into State
     * through their listeners instead of returning a value through the cell-editor protocol.
     */
    class DescriptorColumn(
        val state: State,
        val knownOptions: List<OptionDescriptor>
    ) : AbstractCellEditor(), TableCellRenderer, TableCellEditor {
        private val myDefaultLabel = JLabel(RiderSettingsBundle.message("RiderConfigureBackendGcDialog.defaultValue"))

        /**
         * Shared across calls. It captures the table's selection and focus colours and applies
         * them to whichever component is being returned.
         */
        private var myCellState: TableCellState  = TableCellState()

        private var editorValue: Any? = null

        /**
         * Returns whatever the table passed in when editing started. The actual edits have already
         * gone into State.
         */
        override fun getCellEditorValue(): Any? = this.editorValue

        fun getCellComponent(table: JTable?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component? {
            // Rows outside knownOptions get no component.
            if (row < 0 || row >= knownOptions.size) return null
            myCellState.collectState(table, isSelected, hasFocus, row, column)

            val descriptor = knownOptions[row]

            // Options that aren't overridden show the default label
            if (!state.has(descriptor)) {
                myCellState.updateRenderer(myDefaultLabel)
                myDefaultLabel.foreground = JBColor.GRAY
                return myDefaultLabel
            }

            // Index 0 is falseTitle and index 1 is trueTitle, and the stored value is the index as
            // text.
            if (descriptor is BoolOptionDescriptor) {
                val comboBox = ComboBox<String>()
                comboBox.model = DefaultComboBoxModel(arrayOf(descriptor.falseTitle, descriptor.trueTitle))
                comboBox.selectedIndex = if (state[descriptor] == "1") 1 else 0
                comboBox.addActionListener {
                    onComboChanged(descriptor, comboBox)
                }

                comboBox.registerTableCellEditor(this)
                myCellState.updateRenderer(comboBox)

                return comboBox
            }
            if (descriptor is HexOptionDescriptor) {
                // The fallbacks apply only to missing or unparseable text. Invalid hex falls back
                // to minValue, not to the default.
                val value = state[descriptor] ?: descriptor.defaultValue
                val intValue = value.toIntOrNull(16) ?: descriptor.minValue

                val spinner = JBIntSpinner(intValue, descriptor.minValue, descriptor.maxValue)
                spinner.addChangeListener {
                    onHexChanged(descriptor, spinner)
                }
                myCellState.updateRenderer(spinner)

                return spinner
            }

            if (descriptor is MemOptionDescriptor) {
                val value = state[descriptor] ?: descriptor.defaultValue
                // Converts hex bytes to whole megabytes and clamps the result to Int range before
                // building the spinner. For example, "C8000000" becomes 3200.
                val intValue = ((value.toLongOrNull(16) ?: 0L) / 1024 / 1024).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

                val spinner = JBIntSpinner(intValue, 0, Int.MAX_VALUE)
                spinner.addChangeListener {
                    onMemChanged(descriptor, spinner)
                }
                myCellState.updateRenderer(spinner)

                // The spinner is wrapped in a panel with an "MB" label on the right. The panel is
                // returned, not the spinner itself.
                val myDefaultRenderer = JPanel(BorderLayout())
                myDefaultRenderer.add(spinner, BorderLayout.CENTER)
                myDefaultRenderer.add(JLabel("MB"), BorderLayout.EAST)

                return myDefaultRenderer
            }

            // Reached only for descriptor types other than the three handled above.
            return JLabel("?")
        }

        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component? {
            return getCellComponent(table, isSelected, hasFocus, row, column)
        }

        override fun getTableCellEditorComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            row: Int,
            column: Int
        ): Component? {
            this.editorValue = value
            // Editing always reports focus as true, so the editor uses the focused-cell colours.
            return getCellComponent(table, isSelected, true, row, column)
        }

        private fun onComboChanged(descriptor: OptionDescriptor, comboBox: ComboBox<String>) {
            // Writes "0" or "1", which matches BoolOptionDescriptor's default and the check for
            // "1" used when rendering.
            state[descriptor] = comboBox.selectedIndex.toString()
        }

        private fun onHexChanged(descriptor: OptionDescriptor, spinner: JBIntSpinner) {
            // Stored as lowercase hex. For example, a spinner value of 75 becomes "4b".
            val newValue = spinner.number.toString(16)

            state[descriptor] = newValue
        }

        private fun onMemChanged(descriptor: OptionDescriptor, spinner: JBIntSpinner) {
            // Megabytes are multiplied into bytes in Long arithmetic and stored as uppercase hex.
            // For example, 3200 becomes "C8000000".
            val bytesValue = spinner.number.toLong() * 1024 * 1024

            val newValue = bytesValue.toString(16).uppercase()

            state[descriptor] = newValue
        }
    }

    companion object {
        private val defaultSize = Dimension(getPx(1200), getPx(600))
        private fun restartApplication(app: Application) = app.restart()
    }

    /**
     * Column positions in the table. OVERRIDE is capped at 100 scaled pixels wide, and VALUE uses
     * DescriptorColumn.
     */
    private object Index {
        const val OVERRIDE: Int = 0
        const val TITLE: Int = 1
        const val VALUE: Int = 2
    }
}
