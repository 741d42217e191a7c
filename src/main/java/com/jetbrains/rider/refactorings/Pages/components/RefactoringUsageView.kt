package com.jetbrains.rider.refactorings.Pages.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.usages.Usage
import com.intellij.usages.UsageViewPresentation
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

/**
 * The usages a refactoring will change, as a list the user checks usages in and out of (Space or a click on the
 * check box toggles the selected ones); a note shows while the search still goes on.
 */
class RefactoringUsageView(
  val project: Project,
  val presentation: UsageViewPresentation,
  @Suppress("UNUSED_PARAMETER") targets: Array<Any>,
  @Suppress("UNUSED_PARAMETER") searchAgain: Runnable?
) {
  private val usages = DefaultListModel<Usage>()
  private val excluded = HashSet<Usage>()
  private val excludeListeners = CopyOnWriteArrayList<(MutableSet<out Usage>, Boolean) -> Unit>()
  private val list = JList(usages)
  private val searching = JLabel(RdClientDotnetBundle.message("RefactoringUsageView.searching"))
  @Volatile private var cancelled = false

  val component: JComponent = JPanel(BorderLayout())

  init {
    list.cellRenderer = ListCellRenderer { _, usage, _, selected, _ ->
      JCheckBox(usage.toString(), usage !in excluded).apply { isOpaque = selected }
    }
    list.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_SPACE && list.isEnabled) toggle(list.selectedValuesList)
      }
    })
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = list.locationToIndex(e.point)
        if (index >= 0 && list.isEnabled && e.x < list.getCellBounds(index, index).x + 20) toggle(listOf(usages[index]))
      }
    })
    component.add(JScrollPane(list), BorderLayout.CENTER)
    component.add(searching, BorderLayout.SOUTH)
    searching.isVisible = false
  }

  /** Adds [newUsages] to the list (on the UI thread); the job completes once they are there. */
  fun appendUsagesInBulk(newUsages: Collection<Usage>): Job {
    val done = CompletableDeferred<Unit>()
    SwingUtilities.invokeLater {
      if (!cancelled) newUsages.forEach { usages.addElement(it) }
      done.complete(Unit)
    }
    return done
  }

  /** Tells [listener] of the usages the user checks out (true) or back in (false), until [parent] is disposed. */
  fun addExcludeListener(parent: Disposable, listener: (MutableSet<out Usage>, Boolean) -> Unit) {
    excludeListeners.add(listener)
    Disposer.register(parent) { excludeListeners.remove(listener) }
  }

  /** Stops taking usages: those appended later are not shown. */
  fun cancelCurrentSearch() {
    cancelled = true
    setSearchInProgress(false)
  }

  fun setSearchInProgress(inProgress: Boolean) {
    SwingUtilities.invokeLater { searching.isVisible = inProgress && !cancelled }
  }

  private fun toggle(toggled: List<Usage>) {
    if (toggled.isEmpty()) return
    // all of them follow the first: checked out if it was in, back in if it was out
    val exclude = toggled.first() !in excluded
    if (exclude) excluded.addAll(toggled) else excluded.removeAll(toggled.toSet())
    list.repaint()
    excludeListeners.forEach { it(toggled.toMutableSet(), exclude) }
  }
}
