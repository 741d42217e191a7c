/*
 * Builds a Swing settings page from option descriptions that a settings host supplies
 * asynchronously for a page id. createComponent asks the current host for the page, shows a
 * loading spinner, and swaps in the real panel once content arrives. Composite content is built
 * recursively, and each simple option is sent by its type to a builder that makes a Swing control.
 * Each builder binds its control both ways to the option's reactive properties under the dialog
 * lifetime, and also binds enabled and visible state. A checked disposable tracks the UI currently
 * shown, and isModified, apply and reset do nothing, so edits travel only through the bound
 * properties.
 */
package com.jetbrains.rider.settings.simple

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.FixedSizeButton
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ui.fillWidthButDoNotOverflow
import com.jetbrains.rd.ui.withSensibleMaxAndPreferredSizes
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.bind
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.model.AutomationOptionItem
import com.jetbrains.rider.model.BeSimpleOptionsPageContent
import com.jetbrains.rider.model.BoolOptionItem
import com.jetbrains.rider.model.ComboOptionItem
import com.jetbrains.rider.model.CompositeOptionsPageContent
import com.jetbrains.rider.model.FileAndFolderSetOptionItem
import com.jetbrains.rider.model.IntOptionItem
import com.jetbrains.rider.model.OptionsPageContentBase
import com.jetbrains.rider.model.PathChooserOptionItem
import com.jetbrains.rider.model.PathChooserType
import com.jetbrains.rider.model.RadioButtonOptionItem
import com.jetbrains.rider.model.RichTextOptionItem
import com.jetbrains.rider.model.SimpleOption
import com.jetbrains.rider.model.SimpleOptionsPageContent
import com.jetbrains.rider.model.StringOptionItem
import com.jetbrains.rider.model.StringSetOptionItem
import com.jetbrains.rider.model.TwoSidedOptionItem
import com.jetbrains.rider.settings.IRiderViewModelConfigurable
import com.jetbrains.rider.settings.LoadableConfigurable
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.SettingsViewModelHost
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.ItemEvent
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import kotlin.math.max
import kotlin.math.min

/**
 * Abstract base page; pageId is both the key passed to requestPage and the single id returned by
 * getReSharperPagesId.
 */
abstract class SimpleOptionsPage(@NlsContexts.ConfigurableName private val name: String, protected val pageId: String) : SearchableConfigurable, IRiderViewModelConfigurable, LoadableConfigurable {
    companion object {
        private val LOG = Logger.getInstance(SimpleOptionsPage::class.java)

        // тултип для элементов ComboBox
        private class ComboOptionItemToolTipRenderer(val toolTips: List<String>) : DefaultListCellRenderer() {
            // Each row render overwrites the tooltip of the whole list with the entry for that
            // row's index, so hovering a popup row shows that row's text.
            override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): java.awt.Component {
                val listCellRendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JComponent
                // Index -1 is the combo's own display area rather than a popup row, and the size
                // check skips rows that have no tooltip, e.g. index 3 with two tooltips leaves the
                // tooltip unchanged.
                if (index > -1 && index < toolTips.size && value != null) {
                    list.toolTipText = this.toolTips[index]
                }
                return listCellRendererComponent
            }
        }
    }

    /*
        Единичный (не в составе группы) Rich Text итем становится заголовком группы.
        Пустой Rich Text итем не отображается.
    */

    private val indentSize = 15

    /**
     * True only while the first option of the current createOptionsPanel call is being handled;
     * createRichTextComponent reads it to give a header a top gap of 0 instead of 15.
     */
    private var myFirstElement = true

    /**
     * Starts false and is set in the requestPage callback: true when a content component was
     * built, false when building returned null.
     */
    private val myIsLoaded = Property(false)

    override fun isLoaded(): IPropertyView<Boolean> {
        return myIsLoaded
    }

    /**
     * Parent disposable of the UI currently shown; the loading panel's disposable is registered
     * under it.
     */
    private var myUIDisposable: CheckedDisposable? = null
    /**
     * A second panel may be created only after the previous one was disposed; if not, the error is
     * logged and the old one is disposed anyway, so its loading panel cannot outlive it.
     */
    private fun newUIDisposable() : Disposable {
        myUIDisposable?.let {
            if (!it.isDisposed) {
                LOG.error("An attempt to create a new UI panel was made before disposing of the old one")
                Disposer.dispose(it)
            }
        }

        val disposable = Disposer.newCheckedDisposable()
        myUIDisposable = disposable
        return disposable
    }

    override fun disposeUIResources() {
        myUIDisposable?.let { Disposer.dispose(it) }
    }

    override fun getReSharperPagesId(): Iterable<String> {
        return arrayOf(pageId).asIterable()
    }

    /**
     * Always false, with empty apply and reset: the page keeps no pending state of its own to
     * compare or commit.
     */
    override fun isModified(): Boolean {
        return false
    }

    override fun apply() {}

    override fun reset() {}

    override fun getDisplayName(): String {
        return name
    }

    override fun getHelpTopic(): String? {
        return null
    }

    /**
     * Returns null when there is no current SettingsViewModelHost.
     */
    override fun createComponent(): JComponent? {
        return createPageComponent(SettingsViewModelHost.currentInstance)
    }

    private fun createPageComponent(host: SettingsViewModelHost?) : JComponent? {
        host?:return null

        return createLoadingComponent(host)
    }

    /**
     * Simple content becomes an options panel, which is null for an empty option list. Composite
     * content recurses and drops the children that return null, then stacks the rest as full-width
     * rows, so even an empty composite yields a panel and never null. Any other type is logged and
     * gives null.
     */
    private fun createContentComponent(host: SettingsViewModelHost, content: OptionsPageContentBase) : JComponent? {
        if(content is SimpleOptionsPageContent) {
            return createOptionsPanel(host.currentDialogLifetime, content.simpleOptions)
        }
        if(content is CompositeOptionsPageContent) {
            val pages = content.pages.mapNotNull { innerContent ->
                val component = createContentComponent(host, innerContent)
                component
            }
            return panel {
                pages.forEach {
                    component -> row { cell(component).align(AlignX.FILL) }
                }
            }
        }
        if(content is BeSimpleOptionsPageContent) {
            return content.automation.getView(host.currentDialogLifetime).fillWidthButDoNotOverflow()
        }

        LOG.error("Unexpected page content ${content}")
        return null
    }

    /**
     * Returns at once with a panel that holds only a spinner; the real content is put in later by
     * the requestPage callback, so callers must not expect the final layout in the returned
     * component.
     */
    private fun createLoadingComponent(host: SettingsViewModelHost) : JComponent {
        val uiPanel = JPanel()
        uiPanel.layout = BoxLayout(uiPanel, BoxLayout.Y_AXIS)

        val disposable = newUIDisposable()

        // The loading panel's disposable is a child of the UI disposable, so closing the page
        // before the response arrives still disposes it.
        val loadingDisposable = Disposer.newDisposable().also { Disposer.register(disposable, it) }
        val loadingPanel = JBLoadingPanel(BorderLayout(), loadingDisposable)
        uiPanel.add(loadingPanel, BorderLayout.CENTER)
        loadingPanel.startLoading()

        // In the callback the spinner is stopped and disposed before the content is built; if
        // building gives null, the stopped loading panel stays and the page is reported as not
        // loaded.
        host.requestPage(pageId) {content ->
            loadingPanel.stopLoading()
            Disposer.dispose(loadingDisposable)
            createContentComponent(host, content)
                ?.also {
                    myIsLoaded.value = true
                    // The panel may already be on screen, so after swapping children it needs
                    // revalidate and repaint to lay out and draw the new content.
                    uiPanel.removeAll()
                    uiPanel.add(it, BorderLayout.CENTER)
                    uiPanel.revalidate()
                    uiPanel.repaint()
                } ?: run { myIsLoaded.value = false }
        }

        return uiPanel
    }

    /**
     * Header rich-text items open a titled group, and every later component goes into the most
     * recent group, indented by its own indent plus one. Components before the first header become
     * plain top-level rows. Example: indent 0 under a group gives indentPanel(1), which is one
     * indent level; components that come back null are skipped.
     */
    private fun createOptionsPanel(lifetime: Lifetime, simpleOptions: List<SimpleOption>): JComponent? {
        if (simpleOptions.isEmpty()) {
            return null
        }

        var groupPanel: Panel? = null
        // The field is shared across panel builds, so it must be reset before each new list.
        myFirstElement = true
        return panel {
            simpleOptions.forEach { optionItem ->
                if (optionItem is RichTextOptionItem && optionItem.isHeader)
                    // Keeps the group's inner panel so that later options are appended into it
                    // rather than into the outer panel.
                    group(optionItem.text) { groupPanel = this }
                else {
                    val component = createOptionComponent(lifetime, optionItem)
                    if (component != null) {
                        // Asks the UI DSL to add its standard vertical gap both above and below
                        // each option row.
                        component.putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.BOTH)
                        if(groupPanel != null) {
                            groupPanel!!.indentPanel(optionItem.indent + 1) { row { cell(component).align(AlignX.FILL) } }
                        }
                        else {
                            row { cell(component).align(AlignX.FILL) }
                        }
                    }
                }
                // Cleared after every item, including skipped ones, so only the very first item
                // sees true.
                myFirstElement = false
            }
        }
    }

    /**
     * Nests level indents around block, e.g. level 2 gives indent { indent { block } }; zero or
     * negative levels run block with no indent.
     */
    private fun Panel.indentPanel(level: Int, block: Panel.() -> Unit) {
        when(level <= 0) {
            true -> block()
            else -> indent { indentPanel(level - 1, block) }
        }
    }

    private fun createOptionComponent(lifetime: Lifetime, optionItem: SimpleOption): JComponent? {
        // Maps each option type to its builder; TwoSidedOptionItem calls back into this method for
        // its two halves.
        return when (optionItem) {
            is BoolOptionItem -> createBoolComponent(lifetime, optionItem)
            is IntOptionItem -> createIntComponent(lifetime, optionItem)
            is StringOptionItem -> createStringComponent(lifetime, optionItem)
            is RichTextOptionItem -> createRichTextComponent(lifetime, optionItem)
            is ComboOptionItem -> createComboComponent(lifetime, optionItem)
            is PathChooserOptionItem -> createPathChooserComponent(lifetime, optionItem)
            is RadioButtonOptionItem -> createRadioButtonComponent(lifetime, optionItem)
            is StringSetOptionItem -> createStringSetComponent(lifetime, optionItem)
            is TwoSidedOptionItem -> createTwoSidedComponent(lifetime, optionItem)
            is FileAndFolderSetOptionItem -> createFileListComponent(lifetime, optionItem)
            is AutomationOptionItem -> createAutomationComponent(lifetime, optionItem)
            else -> {
                // An unknown type yields null, so the caller skips it instead of failing the whole
                // page.
                LOG.error("Unknown simple option ${optionItem}")
                null
            }
        }
    }

    private fun createAutomationComponent(lifetime: Lifetime, optionItem: AutomationOptionItem): JComponent? {
        val project = SettingsViewModelHost.currentInstance?.project ?: ProjectManager.getInstance().defaultProject

        // The view comes from ViewRegistry and is tied to the given lifetime.
        return ViewRegistry.getInstance().getView(optionItem.automation, lifetime)
    }

    private fun createBoolComponent(lifetime: Lifetime, option: BoolOptionItem): JComponent {
        val checkBox = JCheckBox(option.text)
        checkBox.toolTipText = option.toolTip

        // Model to UI: every value pushed by the property sets the box. UI to model: Swing raises
        // item events only on a real state change, so a model-driven set writes the same value
        // back once and does not loop.
        option.isChecked.advise(lifetime) { checkBox.isSelected = it }
        checkBox.addItemListener {
            option.isChecked.set(it.stateChange == ItemEvent.SELECTED)
        }

        setBasicProperties(lifetime, option, checkBox, option.indent)
        return checkBox
    }

    private fun createIntComponent(lifetime: Lifetime, option: IntOptionItem) : JComponent {
        val prefixLabel = JLabel(option.prefixCaption + " ")
        val postfixLabel = JLabel(" " + option.postfixCaption)

        // valueOrThrow means an int option must arrive with a value already set.
        val originalValue = option.value.valueOrThrow
        // The stored value is clamped before it reaches SpinnerNumberModel, which rejects values
        // outside min..max; e.g. min 1, max 10, stored 25 shows 10 plus a warning label naming 25.
        val value = clampValue(option, originalValue)
        // An empty string means the value was already in range, and the isNotBlank check below
        // then adds no warning label.
        val updatedValueMessage = if (value == originalValue) "" else RiderSettingsBundle.message("SimpleOptionsPage.warning.message.original.value.in.settings.0", originalValue)
        val spinnerModel = SpinnerNumberModel(value, option.minValue, option.maxValue, option.step)
        val spinner =  JSpinner(spinnerModel)
        spinner.maximumSize = JBUI.size(80, 80)

        val component = JPanel().apply {
            layout = FlowLayout(FlowLayout.LEFT)
            border = JBEmptyBorder(0)
            add(prefixLabel)
            add(spinner.withSensibleMaxAndPreferredSizes())
            add(postfixLabel.withSensibleMaxAndPreferredSizes())
            if (updatedValueMessage.isNotBlank()) {
                val updatedValueSign = JLabel(updatedValueMessage)
                updatedValueSign.foreground = JBUI.CurrentTheme.Focus.warningColor(true)
                updatedValueSign.toolTipText = RiderSettingsBundle.message("SimpleOptionsPage.tooltip.text.invalid.value.warning", option.prefixCaption, originalValue, option.minValue, option.maxValue)
                add(updatedValueSign)
            }
        }.withSensibleMaxAndPreferredSizes()

        // Model updates are clamped as well; setting the model value fires the change listener,
        // which writes the clamped number back, so an out-of-range stored value is replaced once
        // it passes through here.
        option.value.advise(lifetime){ spinnerModel.value = clampValue(option, it) }
        spinner.addChangeListener { option.value.set(spinnerModel.number.toInt()) }

        // JPanel.setEnabled does not reach its children, so the container and each child are bound
        // to the option separately.
        setBasicProperties(lifetime, option, component, option.indent)
        setBasicProperties(lifetime, option, prefixLabel, 0)
        setBasicProperties(lifetime, option, spinner, 0, setBorder = false)
        setBasicProperties(lifetime, option, postfixLabel, 0)

        prefixLabel.toolTipText = option.toolTip
        spinner.toolTipText = option.toolTip
        postfixLabel.toolTipText = option.toolTip

        return component
    }

    /**
     * Example with min 0 and max 100: -5 gives max(-5,0)=0, then min(0,100)=0, and 150 gives 100.
     */
    private fun clampValue(item: IntOptionItem, i: Int) = min(max(i, item.minValue), item.maxValue)

    private fun createStringComponent(lifetime: Lifetime, option: StringOptionItem) : JComponent {
        val label = JLabel(option.text + " ")
        // A missing value starts the field with an empty string.
        val textField = JTextField(option.value.valueOrDefault(""))
        val component = JPanel().apply {
            layout = BorderLayout()
            border = JBEmptyBorder(0)
            add(label, BorderLayout.WEST)
            add(textField, BorderLayout.CENTER)
        }.fillWidthButDoNotOverflow()

        // Text is set only when it differs, so a value that came from the user's own typing does
        // not reset the document and its caret.
        option.value.advise(lifetime){ if(textField.text != it) textField.text = it }
        textField.document.addDocumentListener(SimpleOptionsPageConvertClosure6(option, textField))

        setBasicProperties(lifetime, option, component, option.indent)
        setBasicProperties(lifetime, option, label, 0)
        setBasicProperties(lifetime, option, textField, 0, setBorder = false)

        label.toolTipText = option.toolTip
        textField.toolTipText = option.toolTip

        return component
    }

    /**
     * A header becomes a TitledSeparator; a non-header becomes a wrapped HTML label, and empty
     * non-header text gives null, which callers skip.
     */
    private fun createRichTextComponent(lifetime: Lifetime, option: RichTextOptionItem) : JComponent? {
        if (option.isHeader) {
            val separator = TitledSeparator(option.text)
            setBasicProperties(lifetime, option, separator, option.indent, if (myFirstElement) 0 else 15)
            val componentSize = separator.minimumSize
            val maxSize = separator.maximumSize
            // The maximum height is pinned to the minimum height so stretching layouts widen the
            // separator but never make it taller.
            separator.maximumSize = Dimension(maxSize.width, componentSize.height)
            return separator
        }

        // пустые RichText'ы нигде не нужны
        if (option.text.isEmpty()) return null

        // Wrapping in html tags makes the JLabel render the text as HTML and wrap it to the
        // available width; the text goes in as markup, unescaped.
        val label = JLabel("<html>" + option.text + "</html>").apply {
            toolTipText = option.text
        }

        val component = label.fillWidthButDoNotOverflow()

        setBasicProperties(lifetime, option, label, 0)
        setBasicProperties(lifetime, option, component, option.indent)

        return component
    }

    private fun createComboComponent(lifetime: Lifetime, option: ComboOptionItem) : JComponent {
        val prefixLabel = JLabel(option.prefix + " ")
        // With a non-blank suffixUrl the suffix is a link that opens that URL in the browser;
        // otherwise it is a plain label.
        val suffixLabel: JComponent = if (!option.suffixUrl.isNullOrBlank())
                ActionLink(option.suffix) { BrowserUtil.browse(option.suffixUrl!!) }
            else JLabel(" " + option.suffix)

        // possibleValues must hold a value when the component is built, or valueOrThrow throws.
        val possibleValues = option.possibleValues.valueOrThrow
        val comboModel = DefaultComboBoxModel(possibleValues.toTypedArray())
        val comboBox = ComboBox(comboModel)
        // Model to UI only sets the selection; the item listener below sends UI selections back as
        // their toString text.
        option.value.advise(lifetime) { comboBox.selectedItem = it }
        // ItemListener fires for both deselection and selection; only the selection event writes
        // the newly selected item back to the option.
        comboBox.addItemListener { if (it.stateChange == ItemEvent.SELECTED) option.value.set(it.item.toString()) }
        val component = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(prefixLabel)
            add(comboBox.withSensibleMaxAndPreferredSizes())
            add(suffixLabel)
        }

        // Width is capped at 500 scaled pixels while height is left effectively unbounded.
        comboBox.maximumSize = Dimension(JBUI.scale(500), 9999999)

        setBasicProperties(lifetime, option, component, option.indent)
        setBasicProperties(lifetime, option, prefixLabel, 0)
        setBasicProperties(lifetime, option, comboBox, 0, setBorder = false)
        setBasicProperties(lifetime, option, suffixLabel, 0)

        // Rebuilds the model whenever the list of possible values changes. Adding the first
        // element into an emptied DefaultComboBoxModel selects it, which passes through the item
        // listener into option.value before the selection is restored below.
        option.possibleValues.change.advise(lifetime) {
                // Read before removeAllElements, which clears the selection.
                val oldSelectedItem = comboBox.selectedItem

                comboModel.removeAllElements()
                val array = it.toTypedArray()
                array.forEach { comboModel.addElement(it) }

            // The old item is kept when it is still present; otherwise the first new value
            // starting with fallbackPrefix is chosen when the model holds it, e.g. old value 2.1
            // with new values 3.0 and 3.1 and prefix 3. selects 3.0.
            if(oldSelectedItem != null) {
                val indexOf = comboModel.getIndexOf(oldSelectedItem)
                // getIndexOf returns -1 when absent, which falls through to the fallback path.
                if (indexOf >= 0) {
                    comboBox.selectedIndex = indexOf
                }
                else {
                    //Переходим на версию по умолчанию
                    val firstOrNull = it.filter { it.startsWith(option.fallbackPrefix) }.firstOrNull()
                    val candidateValue = firstOrNull ?: ""
                    val indexOf = comboModel.getIndexOf(candidateValue)
                    if (indexOf >= 0) {
                        comboBox.selectedIndex = indexOf
                    }
                }
            }
        }

        // Tooltips are applied only when the option has one; otherwise the parts keep none.
        option.tooltip?.let { tooltip ->
            prefixLabel.toolTipText = tooltip
            comboBox.toolTipText = tooltip
            suffixLabel.toolTipText = tooltip
        }

        return component
    }

    private fun createFileListComponent(lifetime: Lifetime, option: FileAndFolderSetOptionItem): JComponent {
        // The project may be null when there is no current host.
        val project = SettingsViewModelHost.currentInstance?.project
        return RiderSimpleFileListControl(lifetime, option, project)
    }

    private fun createStringSetComponent(lifetime: Lifetime, fileOption: StringSetOptionItem): JComponent {
        return RiderSimpleStringListControl(lifetime, fileOption)
    }

    private fun createTwoSidedComponent(lifetime: Lifetime, twoSidedOption: TwoSidedOptionItem): JComponent {
        // One row of two equal columns with an 8-pixel scaled gap; each half is a full option
        // built by createOptionComponent.
        val panel = SimpleOptionsPageConvertPanelClosure(GridLayout(1, 2, JBUI.scale(8), 0))
        panel.add(createOptionComponent(lifetime, twoSidedOption.leftItem))
        panel.add(createOptionComponent(lifetime, twoSidedOption.rightItem))
        // The small minimum size lets the grid shrink below the sum of its two halves' minimum
        // widths.
        panel.minimumSize = JBUI.size(10, 10)
        return panel
    }

    private fun createPathChooserComponent(lifetime: Lifetime, item: PathChooserOptionItem): JComponent {
        val components = mutableListOf<JComponent>()

        val textBox = JTextField()

        // Avoid setPath recursion.
        val setInProgress = AtomicReference<Boolean?>(false)
        item.path.advise(lifetime) {
            setInProgress.set(true)
            if(textBox.text != it) {
                textBox.text = it
            }
            setInProgress.set(false)
        }
        // An invalid path turns the text pink, and a valid one restores the normal label color.
        item.valid.advise(lifetime) { textBox.foreground = if (it) UIUtil.getLabelTextForeground() else Color.PINK }
        item.toolTip.advise(lifetime) { textBox.toolTipText = it }
        textBox.document.addDocumentListener(SimpleOptionsPageConvertClosure12(setInProgress, item, textBox))
        val textBoxMin = textBox.minimumSize
        val textBoxMax = textBox.maximumSize
        val textBoxHeight = textBoxMin.height
        // The maximum height is pinned to the preferred minimum so the horizontal box does not
        // stretch the field vertically; the buttons below use that height for their size.
        textBox.maximumSize = Dimension(textBoxMax.width, textBoxMin.height)
        setBasicProperties(lifetime, item, textBox, 0)
        components.add(textBox)

        val button = FixedSizeButton(textBoxHeight)
        item.enabled.advise(lifetime) { button.icon = AllIcons.Actions.Find }
        button.toolTipText = RiderSettingsBundle.message("SimpleOptionsPage.tooltip.text.browse")
        button.addActionListener {
            // File type uses a single-file chooser; every other path type uses a single-folder
            // chooser.
            val chooserDescriptor = when(item.pathType) {
                PathChooserType.File -> FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                else -> FileChooserDescriptorFactory.createSingleFolderDescriptor()
            }
            val fileChooser = FileChooserFactory.getInstance().createFileChooser(chooserDescriptor, null, null)
            val fileToChooseIn = fileChooser.choose(null)

            // Zero results only traces. One result is canonicalised, normalised through File.path
            // and sent through setNewPath instead of being written into the text box; larger
            // results are ignored.
            when(fileToChooseIn.size) {
                0 -> LOG.trace("nothing selected")
                1 -> {
                    val selectedPath = fileToChooseIn[0].canonicalPath
                    if (selectedPath != null) {
                        item.setNewPath.fire(File(selectedPath).path)
                    }
                    else {
                        LOG.trace("canonicalPath is null")
                    }
                }
                else -> {}
            }
        }
        components.add(button)
        // A reset button is added only when canReset holds, and it fires the option's reset
        // signal.
        if(item.canReset) {
            val resetButton = FixedSizeButton(textBoxHeight)
            item.enabled.advise(lifetime) { resetButton.icon = AllIcons.Actions.Rollback }
            resetButton.toolTipText = RiderSettingsBundle.message("SimpleOptionsPage.tooltip.text.reset")
            resetButton.addActionListener { item.reset.fire() }
            bindEnabledAndVisible(lifetime, item, resetButton)
            components.add(resetButton)
        }
        val component = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            components.forEach { this.add(it) }
        }.fillWidthButDoNotOverflow()

        bindEnabledAndVisible(lifetime, item, button)
        setBasicProperties(lifetime, item, component, item.indent)

        return component
    }

    /**
     * The heading is a checkbox bound to isChecked when isCheckBoxVisible is true, a label with a
     * context-help icon when labelHelp is not blank, and a plain label otherwise. Every radio
     * button joins one ButtonGroup, so at most one is selected. Buttons are inset by indentSize
     * and their sub-labels by twice that.
     */
    private fun createRadioButtonComponent(lifetime: Lifetime, optionItem: RadioButtonOptionItem): JComponent {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.PAGE_AXIS)

        val label = when {
            optionItem.isCheckBoxVisible.hasTrueValue -> JCheckBox(optionItem.labelText, optionItem.isChecked.hasTrueValue).apply {
                // ChangeListener also fires on hover and press, so isChecked may be set repeatedly
                // to the same value.
                addChangeListener{ optionItem.isChecked.set(isSelected) }
                border = JBUI.Borders.empty()
            }
            optionItem.labelHelp.isNotBlank() -> JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                val lblLabel = JLabel(optionItem.labelText)
                add(lblLabel)
                add(ContextHelpLabel.create(optionItem.labelHelp))
            }
            else -> JLabel(optionItem.labelText)
        }
        label.alignmentX = Component.LEFT_ALIGNMENT

        panel.add(label)

        val group = ButtonGroup()
        optionItem.buttons.forEach {
            buttonItem ->
            val button = JRadioButton(buttonItem.label, buttonItem.isChecked.hasTrueValue)

            group.add(button)
            buttonItem.isEnabled.advise(lifetime) { button.isEnabled = it }
            // bind pushes model values into the button and reports each change event's selection
            // back. When the user picks a button, the group deselects the previous one, whose
            // listener reports false, so both items' isChecked values update.
            buttonItem.isChecked.bind(lifetime, { button.isSelected = it }, { callback -> button.addChangeListener { callback(button.isSelected) } })
            button.alignmentX = Component.LEFT_ALIGNMENT
            panel.add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
                add(button)
                border = IdeBorderFactory.createEmptyBorder(JBUI.insetsLeft(indentSize))
            })
            buttonItem.subItems.forEach {
                subLabel ->
                val label = JLabel(subLabel)
                // Sub-labels follow the enabled state of the button they belong to, not that of
                // the whole option.
                buttonItem.isEnabled.advise(lifetime) { label.isEnabled = it }
                label.alignmentX = Component.LEFT_ALIGNMENT
                label.border = IdeBorderFactory.createEmptyBorder(JBUI.insetsLeft(indentSize * 2))
                panel.add(label)
            }
        }
        setBasicProperties(lifetime, optionItem, panel, optionItem.indent)
        return panel
    }

    private fun setBasicProperties(lifetime: Lifetime, source: SimpleOption, component: JComponent, indent: Int, additionalTopBorder: Int = 0, setBorder: Boolean = true) {
        bindEnabledAndVisible(lifetime, source, component)
    }

    private fun bindEnabledAndVisible(lifetime: Lifetime, source: SimpleOption, component: JComponent) {
        // A disabled option makes a text field read-only rather than disabled, so its text stays
        // selectable; every other component uses isEnabled. Both bindings stay active until the
        // lifetime ends.
        source.enabled.advise(lifetime) { enabled -> if (component is JTextField) component.isEditable = enabled else component.isEnabled = enabled }
        source.visible.advise(lifetime) { visible -> component.isVisible = visible }
    }
}
