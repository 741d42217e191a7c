/*
 * Starts a host in unit-test mode before each test, with its config, system and log directories
 * inside the per-test sandbox, and reaches the registered actions through ActionManager. One test
 * changes the backend side of a ProtocolPair and waits for the front end to mark the matching
 * action's presentation. The other tests call an action, the Goto Action alias matcher, the
 * timestamp model provider or the data context manager directly and compare what they return. The
 * patch-engine tests switch the "patch.engine.enabled" registry value on and switch it off again
 * in finally, so the tests after them see it off.
 */
package com.jetbrains.rider.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.ide.util.gotoByName.GotoActionAliasMatcher
import com.intellij.ide.util.gotoByName.MatchMode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.editor.actions.PasteAction
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rider.actions.patchSynchronizationEngine.RiderFrontendRegistrationHost
import com.jetbrains.rider.editorActions.RiderAsyncEditorActionHandler
import com.intellij.util.Producer
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.ide.model.ClipboardTextConstant
import com.jetbrains.rd.ide.model.RdDataContextEntry
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import com.jetbrains.rd.ide.model.AiIgnoreTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import java.nio.file.Files
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import javax.swing.JPanel

/** Front-end actions the backend has a say in, and the action that hands an unmatched event on, as the descriptor registers them. */
class FrontendActionsTest {
  /**
   * JUnit makes a new directory for each test, so the paths set in start() never carry one test's
   * files into the next.
   */
  @TempDir
  lateinit var sandbox: Path
  /**
   * Set by start() before every test; only the first test reads it, and there its application
   * backs the session.
   */
  private lateinit var launcher: HostLauncher

  @BeforeEach
  fun start() {
    // These point the host's directories into the sandbox and are set before the launcher is
    // created and started.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // An autoflushing stream over a buffer that is never read, so console and launcher output is
    // dropped; the same stream serves both.
    val out = PrintStream(ByteArrayOutputStream(), true)
    HostConsole.output = out
    // apply returns the launcher once start has returned, so every test begins with a running
    // host.
    launcher = HostLauncher(out, unitTestMode = true).apply { start(listOf("update")) }
  }

  @Test
  fun `actions the backend lists are marked as updated by the backend, unknown ids skipped`() {
    // use closes the pair when the block ends, and the listener manager's lifetime ends with it;
    // the session is made for the client id "backend" on the pair's front side.
    ProtocolPair().use { pair ->
      ProtocolExtListenerManager(pair.lifetime, createAppSession(ClientId("backend"), launcher.application, pair.front), pair.front, "test")
      val backend = pair.back.asyncActionsModel.riderAsyncActionModel
      // The property is set on the back side's scheduler queue. The list pairs an id with no
      // registered action and a real one, so the test checks that the unknown id is skipped and
      // the known one is still marked.
      pair.back.scheduler.queue { backend.backendUpdateActionIds.set(listOf("NoSuchAction", "SwitchGCServerAction")) }

      val action = ActionManager.getInstance().getAction("SwitchGCServerAction")!!
      // The change reaches the front end asynchronously, so this polls the template presentation's
      // client property until it is true.
      awaitTrue("the action marked") { action.templatePresentation.getClientProperty(REMOTE_UPDATE_KEY) == true }
      // An action left out of the list gets no mark at all: the property is null, not false.
      assertNull(ActionManager.getInstance().getAction("RestartWithRuntimeAction")!!.templatePresentation.getClientProperty(REMOTE_UPDATE_KEY))
    }
  }

  @Test
  fun `an input event no action matched is handed on to its component`() {
    val clicks = ArrayList<Int>()
    val panel = JPanel().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks += e.x } }) }
    val action = ActionManager.getInstance().getAction(RiderAWTEventPostResponseProcessorAction.ID)!!
    // Arguments after the event type: time 0, modifiers 0, x 7, y 3, one click, no popup trigger.
    // The x value is what the listener records.
    val click = MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0L, 0, 7, 3, 1, false)
    val event = AnActionEvent(click, DataContext.EMPTY_CONTEXT, "Keyboard", Presentation())
    // With an input event present, update must leave the presentation enabled and visible.
    action.update(event)
    assertEquals(true, event.presentation.isEnabledAndVisible)
    // This dispatch should reach the panel's listener and record x = 7.
    action.actionPerformed(event)
    // without an input event there is nothing to hand on
    action.actionPerformed(AnActionEvent(null, DataContext.EMPTY_CONTEXT, "Keyboard", Presentation()))
    // Only one entry: the call with a null input event delivered nothing.
    assertEquals(listOf(7), clicks)
  }

  @Test
  fun `Goto Action finds an action by the alias the cache holds for it`() {
    // The alias goes into the cache before any matching. The queries that must match are the
    // whole-word prefix "garbage", the two letters "gc" and the two-word "server coll"; "client"
    // must not match.
    BackendDelegatingActionAliasMatcher.ActionAliasCache.getInstance().putAlias("SwitchGCServerAction", "ServerGarbageCollection")
    val action = ActionManager.getInstance().getAction("SwitchGCServerAction")!!
    assertEquals(MatchMode.NAME, GotoActionAliasMatcher.matchByAlias(action, "garbage"))
    assertEquals(MatchMode.NAME, GotoActionAliasMatcher.matchByAlias(action, "gc"))
    assertEquals(MatchMode.NAME, GotoActionAliasMatcher.matchByAlias(action, "server coll"))
    assertEquals(MatchMode.NONE, GotoActionAliasMatcher.matchByAlias(action, "client"))
    // This action has no cached alias, so even "restart", which is part of its id, gives NONE.
    // Only the alias is matched here.
    assertEquals(MatchMode.NONE, GotoActionAliasMatcher.matchByAlias(ActionManager.getInstance().getAction("RestartWithRuntimeAction")!!, "restart"))
  }

  @Test
  fun `an action on a file the project keeps from AI carries that to the backend`() {
    val dir = Files.createDirectories(sandbox.resolve("Solution"))
    Files.writeString(dir.resolve("Solution.sln"), "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    // The patterns are a comment line, a directory, an extension and a name glob. Each of the
    // first three files below matches exactly one of them, and src/Program.cs matches none.
    Files.writeString(dir.resolve(".aiignore"), "# secrets\nsecrets/\n*.key\nsrc/Generated*.cs\n")
    for (name in listOf("secrets/Token.cs", "src/Program.cs", "src/Generated1.cs", "deploy.key")) {
      // Parent directories are created first because secrets/ and src/ do not exist yet; the files
      // are written empty.
      Files.createDirectories(dir.resolve(name).parent)
      Files.writeString(dir.resolve(name), "")
    }
    // the project as the host makes it for an opened solution (opening it here would need the backend)
    val project = ProjectImpl(dir.resolve("Solution.sln"))
    // The data context answers only PROJECT, with the project built above, and VIRTUAL_FILE, with
    // the file found on disk by its path; every other key gives null.
    fun modelsFor(name: String) = ActionTimestampModelProvider.createTimestampModels("ShowIntentionActions", DataContext { key ->
      when (key) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> LocalFileSystem.getInstance().findFileByPath(dir.resolve(name).toString())
        else -> null
      }
    })
    // Each call returns one AiIgnoreTimestampModel whose flag says whether the file matches the
    // .aiignore. secrets/Token.cs matches through the directory, deploy.key through *.key and
    // Generated1.cs through the glob.
    assertEquals(listOf(AiIgnoreTimestampModel(true)), modelsFor("secrets/Token.cs"))
    assertEquals(listOf(AiIgnoreTimestampModel(true)), modelsFor("deploy.key"))
    assertEquals(listOf(AiIgnoreTimestampModel(true)), modelsFor("src/Generated1.cs"))
    assertEquals(listOf(AiIgnoreTimestampModel(false)), modelsFor("src/Program.cs"))
  }

  @Test
  fun `the text a paste would insert goes to the backend with the action's context`() {
    // The only key answered is the paste transferable provider, whose Producer returns a string
    // selection of the text.
    val paste = DataContext { key -> if (key == PasteAction.TRANSFERABLE_PROVIDER.name) Producer<Transferable> { StringSelection("Console.WriteLine();") } else null }
    // Expected is a single entry named "ClipboardTextConstant" whose value is the toString of a
    // constant built from the same text.
    assertEquals(listOf(RdDataContextEntry("ClipboardTextConstant", ClipboardTextConstant("Console.WriteLine();").toString())),
                 RdDataContextManager.createDataContextModel(paste))
    // With no transferable available, the model has no entries at all, rather than an entry with
    // empty text.
    assertEquals(emptyList<RdDataContextEntry>(), RdDataContextManager.createDataContextModel(DataContext.EMPTY_CONTEXT))
  }

  @Test
  fun `with the patch engine on, the known editor actions get a handler that asks the backend, once`() {
    // The EditorAction wraps the handler currently installed for backspace and is registered under
    // the same id. `own` is therefore the handler before any wrapping.
    val backspace = EditorAction(EditorActionManager.getInstance().getActionHandler("EditorBackSpace"))
    ActionManager.getInstance().registerAction("EditorBackSpace", backspace)
    val own = backspace.handler
    // Constructing the registration host is the step that wraps the handlers. With the registry
    // value off, it leaves the handler as it is.
    RiderFrontendRegistrationHost()
    assertEquals(own, backspace.handler) // the patch engine is off
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      // After the value is switched on, a new construction replaces the handler with a
      // RiderAsyncEditorActionHandler.
      RiderFrontendRegistrationHost()
      val wrapped = backspace.handler
      assertEquals(RiderAsyncEditorActionHandler::class.java, wrapped.javaClass)
      // A further construction must keep the same instance, so a handler that is already wrapped
      // is not wrapped again.
      RiderFrontendRegistrationHost()
      assertEquals(wrapped, backspace.handler)
    }
    finally {
      // This runs even if an assert fails, so later tests start with the engine off.
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }

  @Test
  fun `with the patch engine on at the start, the host's editor actions are wrapped by the preloaded service`() {
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      // A second launcher is started with the value already on. The test expects EditorCopy to be
      // wrapped by that start alone, without constructing RiderFrontendRegistrationHost here.
      HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).start(listOf("update"))
      assertEquals(RiderAsyncEditorActionHandler::class.java, (ActionManager.getInstance().getAction("EditorCopy") as EditorAction).handler.javaClass)
    }
    finally {
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
