/*
 * Builds refactoring wizard pages on a host without a backend: start launches the host with
 * startHost and adds a project to the project manager, and each test turns a page model into Swing
 * components through RefactoringPageFactory or the ViewRegistry. The tests then walk the component
 * tree with all and find, paint the change-signature diagram into an image and count colored
 * pixels, or poll the usages list on the event thread and click its rows. Every page and
 * subscription is bound to one lifetime, which stop terminates before the project is removed and
 * the host quits.
 */
package com.jetbrains.rider.refactorings

import com.intellij.idea.HostLauncher
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ide.model.RdMergedUsage
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.refactorings.ApplyChangeSignatureModel
import com.jetbrains.rider.model.refactorings.BeRefactoringsPage
import com.jetbrains.rider.model.refactorings.BeUsagesPanel
import com.jetbrains.rider.model.refactorings.ChangeSignatureArrows
import com.jetbrains.rider.model.refactorings.ChangeSignatureItem
import com.jetbrains.rider.model.refactorings.ChangeSignatureState
import com.jetbrains.rider.model.refactorings.CheckBoxesState
import com.jetbrains.rider.refactorings.Pages.ApplyChangeSignaturePage
import com.jetbrains.rider.refactorings.Pages.components.RefactoringsPage
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField

/** The wizard's pages, made from the backend's page models by the providers and view binders the descriptor registers. */
class RefactoringPagesTest {
  @TempDir
  lateinit var sandbox: Path

  private lateinit var launcher: HostLauncher
  private lateinit var project: ProjectImpl
  /**
   * Owns every page, view and handler the tests create; ending it first in stop ends their
   * bindings before the project goes.
   */
  private val lifetime = LifetimeDefinition()

  @BeforeEach
  fun start() {
    launcher = startHost(sandbox)
    project = ProjectImpl(sandbox.resolve("App.sln"))
    Disposer.register(launcher.application, project)
    (ProjectManager.getInstance() as ProjectManagerImpl).add(project)
  }

  @AfterEach
  fun stop() {
    lifetime.terminate()
    (ProjectManager.getInstance() as ProjectManagerImpl).remove(project)
    launcher.quit()
  }

  /**
   * The component followed by all its descendants, depth first.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  /**
   * All components in the tree that are of type T, in the order all yields them.
   */
  private inline fun <reified T> Component.find(): List<T> = all().filterIsInstance<T>()

  @Test
  fun `a page shows the backend's control under its title and description and follows its enabled state`() {
    val name = BeTextBox("Foo")
    val page = RefactoringPageFactory().createPage(lifetime, BeRefactoringsPage("Rename", "the symbol and its usages", name), project) as RefactoringsPage
    // a description that is no sentence follows the title
    assertEquals(listOf("<html>Rename the symbol and its usages</html>"), page.find<JLabel>().map { it.text })
    val field = page.find<JTextField>().single()
    // The text field is the component that takes the focus when the page is shown.
    assertSame(field, page.getFocusableComponent())
    assertEquals("Foo", field.text)
    // The field tracks the model's enabled property after the page is built.
    name.enabled.set(false)
    assertFalse(field.isEnabled)
  }

  @Test
  fun `a change-signature page draws the old and new signature with an arrow from the moved parameter`() {
    // A signature item with no child indexes.
    fun leaf(text: String, state: ChangeSignatureState = ChangeSignatureState.Normal) = ChangeSignatureItem(text, state, false, false, emptyList())
    // The last item has empty text and lists the indexes of the three items before it; the new
    // row's last item lists the four before it.
    val old = mutableListOf(leaf("Foo("), leaf("int a"), leaf(")"), ChangeSignatureItem("", ChangeSignatureState.Normal, false, false, listOf(0, 1, 2)))
    val new = mutableListOf(leaf("Foo("), leaf("string b", ChangeSignatureState.Added), leaf("int a"), leaf(")"),
                            ChangeSignatureItem("", ChangeSignatureState.Normal, false, false, listOf(0, 1, 2, 3)))
    // "int a" is item 1 of the old row and item 2 of the new one, so the arrow goes from 1 to 2.
    val model = ApplyChangeSignatureModel(old, new, mutableListOf(ChangeSignatureArrows(1, 2)))
    val page = RefactoringPageFactory().createPage(lifetime, BeRefactoringsPage("Change Signature", "Apply the change", model), project) as RefactoringsPage
    val diagram = page.find<ApplyChangeSignaturePage.ApplyChangeSignatureControl>().single()
    val size = diagram.preferredSize
    assertTrue(size.width > 0 && size.height > 0, "$size")
    // The control gets its preferred size before painting, so the whole diagram fits the image.
    diagram.setSize(size)
    val image = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB)
    image.graphics.let { diagram.paint(it); it.dispose() }
    // Counts pixels in the rows of band whose red, green and blue parts, taken by shifting the RGB
    // int, pass test.
    fun pixels(band: IntRange, test: (Int, Int, Int) -> Boolean) = band.sumOf { y ->
      (0 until size.width).count { x -> image.getRGB(x, y).let { test(it shr 16 and 255, it shr 8 and 255, it and 255) } }
    }
    // Example: a minimum height of 72 gives fontSize 12, so the arrow band is rows 18 to 42 and
    // the border band starts at row 48.
    val fontSize = diagram.minimumSize.height / 6
    // the arrow runs between the rows, the added parameter has a green border on the lower row
    assertTrue(pixels(fontSize * 3 / 2..fontSize * 7 / 2) { r, g, b -> b > 150 && r < 100 && g < 100 } > 0, "no arrow")
    assertTrue(pixels(fontSize * 4 until size.height) { r, g, b -> g > 150 && r < 100 && b < 100 } > 0, "no border of the added parameter")
  }

  @Test
  @Timeout(30)
  fun `the usages panel shows the batches the backend finds and sends the user's check outs back by index`() {
    // The list starts empty; the batches are added after the view exists, as the backend would
    // send them.
    val usages = RdUsageList()
    val panel = BeUsagesPanel(project.getOrCreateRdProjectId(), CheckBoxesState.Visible, usages)
    val unchecked = CopyOnWriteArrayList<Int>()
    val checked = CopyOnWriteArrayList<Int>()
    panel.setUnchecked.advise(lifetime) { unchecked.add(it) }
    panel.setChecked.advise(lifetime) { checked.add(it) }
    // The ViewRegistry builds the Swing view for the panel model and binds it to lifetime.
    val view = ViewRegistry.getInstance().getView(panel, lifetime)
    val list = view.find<JList<*>>().single()
    // The first batch holds a merged usage, 1, whose own usages are 2 and 3.
    usages.items.add(listOf(RdUsage(0, "Foo()"), RdMergedUsage(1, "Bar(Foo())", listOf(RdUsage(2, "Foo"), RdUsage(3, "Bar")))))
    usages.items.add(listOf(RdUsage(4, "Baz()")))
    var shown = emptyList<String>()
    // Polls on the event thread until three rows show: a merged usage's own usages get no rows of
    // their own.
    while (true) {
      EventQueue.invokeAndWait { shown = (0 until list.model.size).map { list.model.getElementAt(it).toString() } }
      if (shown.size == 3) {
        // the batches may come in either order
        assertEquals(setOf("Foo()", "Bar(Foo())", "Baz()"), shown.toSet())
        break
      }
      Thread.sleep(20)
    }
    // a click on a usage's check box toggles it
    fun click() = EventQueue.invokeAndWait {
      // The list is given a size so its cell bounds can be computed.
      list.setSize(300, 200)
      val row = shown.indexOf("Bar(Foo())")
      val cell = list.getCellBounds(row, row)
      // Clicks 5 pixels into the cell's corner, where the row's check box is drawn.
      list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false))
    }
    click()
    // a merged usage stands for its merged ones too
    assertEquals(listOf(2, 3, 1), unchecked.toList())
    click()
    // The second click checks it again, in the same order.
    assertEquals(listOf(2, 3, 1), checked.toList())
  }
}
