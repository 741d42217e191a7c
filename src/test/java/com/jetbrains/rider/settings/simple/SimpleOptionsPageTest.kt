/*
 * Registers a simple options page as a project configurable and serves its content from the
 * backend side of a protocol pair. The backend answers the dialog's load of this page id with
 * three option items, and records the add and remove signals of the file list. The front end finds
 * the page by the backend's page id, builds its component on the event thread and waits for it to
 * load. It then uses the lists' toolbar actions with scripted console input and checks each edit
 * on the backend. Finally the backend changes the combo's choices and value, and the combo box
 * must follow.
 */
package com.jetbrains.rider.settings.simple

import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.ui.components.JBList
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.ComboOptionItem
import com.jetbrains.rider.model.FileAndFolderSetOptionItem
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import com.jetbrains.rider.model.SimpleOptionsPageContent
import com.jetbrains.rider.model.StringSetOptionItem
import com.jetbrains.rider.model.settingsViewModel
import com.jetbrains.rider.settings.LoadableConfigurable
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.RiderShowSettingsUtilImpl
import com.jetbrains.rider.settings.SettingsViewModelHost
import com.jetbrains.rider.settings.projectOver
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** A page of the backend's simple options, as a plug-in would declare one. */
class TestSimplePage : SimpleOptionsPage("Simple page", "TestSimplePage") {
  /**
   * Matches the id given in the extension registration below.
   */
  override fun getId() = "test.simple.page"
}

class SimpleOptionsPageTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `a backend page of simple options shows its string and file lists, and edits in them reach the backend`() {
    val launcher = startHost(sandbox)
    // The page is added at runtime as a projectConfigurable entry whose instance attribute names
    // TestSimplePage's class.
    ExtensionsAreaImpl.of(ApplicationManager.getApplication()).registerExtension("com.intellij.projectConfigurable", ExtensionsAreaImpl.Entry(
      mapOf("instance" to TestSimplePage::class.java.name, "id" to "test.simple.page", "displayName" to "Simple page"), null))
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      // The items the backend serves: two masks; one path plus a text box that new paths are typed
      // into; and a combo where 6.0 is chosen from two values.
      val masks = StringSetOptionItem("Masks").apply { items.set(listOf("*.g.cs", "*.designer.cs")) }
      val files = FileAndFolderSetOptionItem("Skipped").apply { items.set(listOf("/work/a")); completionEditable.set(BeTextBox()) }
      val sdk = ComboOptionItem("SDK", "", fallbackPrefix = "8").apply { possibleValues.set(listOf("6.0", "8.0")); value.set("6.0") }
      // These lists are copy-on-write because the backend's handlers append on its thread while
      // the test thread reads them.
      val added = CopyOnWriteArrayList<String>()
      val removed = CopyOnWriteArrayList<String>()
      // Advising is queued on the backend's scheduler, the thread its model is used on.
      pair.back.scheduler.queue {
        pair.back.settingsViewModel.optionsDialog.advise(pair.lifetime) { dialog ->
          dialog.loadedPages.view(pair.lifetime) { _, (id, page) ->
            if (id == PageId("TestSimplePage")) page.body.set(OptionsPageInfo(SimpleOptionsPageContent(listOf(masks, files, sdk))))
          }
        }
        files.add.advise(pair.lifetime) { added += it }
        files.remove.advise(pair.lifetime) { removed += it }
      }
      // The front end does nothing until the backend's model is bound.
      awaitTrue("the backend's model") { pair.back.settingsViewModel.isBound }

      // the settings find the page by the backend's page id, and it loads the page's content from the backend
      val page = (ShowSettingsUtil.getInstance() as RiderShowSettingsUtilImpl).findConfigurableByName(project, "TestSimplePage") as ConfigurableWrapper
      lateinit var component: JComponent
      SwingUtilities.invokeAndWait {
        // The view model host for the project exists before the page's component is built.
        SettingsViewModelHost.getOrCreate(project)
        component = page.createComponent()!!
      }
      // Loading is asynchronous, so the test waits until the configurable reports loaded and both
      // list controls exist.
      awaitTrue("the page's content") { (page.configurable as LoadableConfigurable).isLoaded().value && component.all<JBList<String>>().size == 2 }
      // Descendants are listed parents first in add order: the masks list comes first, then the
      // files list.
      val (maskList, fileList) = component.all<JBList<String>>()
      assertEquals(listOf("*.g.cs", "*.designer.cs"), maskList.items())
      assertEquals(listOf("/work/a"), fileList.items())

      // Add on the string list sets the whole list on the backend
      HostConsole.input = BufferedReader(StringReader("*.tt\n"))
      // Add reads the new mask from the console input.
      SwingUtilities.invokeAndWait { maskList.control().action("add").run() }
      // The backend gets the whole list with *.tt appended.
      awaitTrue("the new mask on the backend") { masks.items.valueOrNull == listOf("*.g.cs", "*.designer.cs", "*.tt") }
      assertEquals(listOf("*.g.cs", "*.designer.cs", "*.tt"), maskList.items())

      // Remove and Add (a path typed in the backend's text box) on the file list are told to the backend
      HostConsole.input = BufferedReader(StringReader("1 /work/b\nok\n"))
      SwingUtilities.invokeAndWait {
        // Index 0 selects /work/a for Remove. Add then reads its lines from the input.
        fileList.selectedIndex = 0
        fileList.control().action("remove").run()
        fileList.control().action("add").run()
      }
      // The backend must see exactly one remove, of /work/a, and one add, of /work/b.
      awaitTrue("the removed and added paths on the backend: $removed $added") { removed == listOf("/work/a") && added == listOf("/work/b") }
      assertEquals(listOf("/work/b"), fileList.items())

      // a new list of choices keeps the chosen one where it still is, even first
      pair.back.scheduler.queue { sdk.possibleValues.set(listOf("6.0", "7.0", "8.0")) }
      awaitTrue("the new choices") { component.all<javax.swing.JComboBox<*>>().single().itemCount == 3 }
      // The extra 200 ms gives any echo of the combo's selection time to reach the backend before
      // 6.0 is checked.
      Thread.sleep(200)
      assertEquals("6.0", sdk.value.valueOrNull)
      // a value the backend sets is the one the combo box shows
      pair.back.scheduler.queue { sdk.value.set("8.0") }
      awaitTrue("the backend's choice shown") { component.all<javax.swing.JComboBox<*>>().single().selectedItem == "8.0" }
      // The view model host is cancelled and the page's UI released on the event thread before the
      // pair closes.
      SwingUtilities.invokeAndWait { SettingsViewModelHost.currentInstance?.cancel(); page.disposeUIResources() }
    }
    launcher.quit()
  }

  /**
   * Every descendant of type T, each parent before its children.
   */
  private inline fun <reified T> Container.all(): List<T> = descendants().filterIsInstance<T>()

  /**
   * Descendants, depth-first, not counting this container itself.
   */
  private fun Container.descendants(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.descendants() ?: emptyList()) }

  /**
   * The list's elements, in model order.
   */
  private fun JBList<String>.items() = (0 until model.size).map { model.getElementAt(it) }

  /**
   * The panel that holds the list's scroll pane. Its toolbar carries the list's actions.
   */
  private fun JBList<String>.control() = SwingUtilities.getAncestorOfClass(javax.swing.JPanel::class.java, SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane::class.java, this))

  /** Runs the toolbar action ([key] of the bundle's texts) of a list control. */
  private fun Container.action(key: String): Runnable {
    // single fails unless the control holds exactly one toolbar, and its group must be a
    // DefaultActionGroup.
    val group = all<ActionToolbarImpl>().single().actionGroup as DefaultActionGroup
    // The action is matched by its presentation text from the bundle key
    // SimpleListControl.action.text.<key>, for example add or remove.
    val action: AnAction = group.getChildren(null).single { it.templatePresentation.text == RiderSettingsBundle.message("SimpleListControl.action.text.$key") }
    // The event is built from an empty data context. The action runs only when the Runnable runs,
    // on whichever thread calls it.
    return Runnable { action.actionPerformed(AnActionEvent.createFromDataContext("", null, DataContext.EMPTY_CONTEXT)) }
  }
}
