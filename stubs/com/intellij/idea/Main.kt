// Stand-in for the host platform's start: applies the user's VM options file, reads the plug-in descriptor, creates the application,
// registers what the descriptor names, calls the application load listeners with the command-line
// arguments, opens the solution given on the command line as the project, runs its init-project and
// start-up activities, then reads typed commands (`quit` and the ones HostLauncher.runCommand lists).
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.ApplicationLoadListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectLifecycleListener
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.jetbrains.rider.projectView.workspace.getSolutionEntity
import com.jetbrains.rider.protocol.protocolHostIfExists
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.PrintStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

class HostLauncher(private val out: PrintStream = System.out, unitTestMode: Boolean = false) {
  val application = ApplicationImpl(unitTestMode)
  val descriptor = PluginDescriptorLoader(application)
  var project: ProjectImpl? = null
    private set

  /** Creates the application from the descriptor and calls the load listeners with [args]. */
  fun start(args: List<String>, descriptorUrl: URL = requireNotNull(javaClass.classLoader.getResource("META-INF/plugin.xml")) { "META-INF/plugin.xml is not on the class path" }) {
    applyUserVmOptions()
    HostConsole.settled = ::still
    HostConsole.busy = ::backendBusy
    ApplicationManager.setApplication(application, Disposer.newDisposable("application holder"))
    application.registerService(ProjectManager::class.java.name, ProjectManagerImpl::class.java.name)
    application.registerService(ActionManager::class.java.name, ActionManagerImpl::class.java.name)
    application.registerService(ClientSessionsManager::class.java.name, ClientSessionsManager::class.java.name)
    application.registerService(com.intellij.openapi.options.ShowSettingsUtil::class.java.name, com.intellij.ide.actions.ShowSettingsUtilImpl::class.java.name)
    application.registerService(com.intellij.openapi.options.newEditor.SettingsDialogFactory::class.java.name, com.intellij.openapi.options.newEditor.SettingsDialogFactory::class.java.name)
    descriptor.load(descriptorUrl)
    registerActions()
    LOG.info("Plug-in ${descriptor.pluginId} loaded from $descriptorUrl")
    out.println("Application started: plug-in ${descriptor.pluginId}")
    val configPath = PathManager.getConfigDir()
    Files.createDirectories(configPath)
    runBlocking {
      for (listener in LOAD_LISTENERS.extensionList) listener.beforeApplicationLoaded(application, configPath, args)
    }
    for (service in descriptor.preloadServices) application.getService(Class.forName(service, true, application.classLoader))
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appStarted()
    // application activities run in the application's scope, each in a coroutine of its own
    for (activity in APP_ACTIVITIES.extensionList) {
      LOG.info("Application activity: ${activity.javaClass.name}")
      application.coroutineScope.launch { activity.execute() }
    }
  }

  /**
   * The host's start gives the JVM the options of the user's options file (frontend.vmoptions in the config folder): here,
   * before anything reads them, its `-Dname=value` lines set the properties; the other options need a JVM of their own.
   */
  private fun applyUserVmOptions() {
    val file = com.intellij.diagnostic.VMOptions.getUserOptionsFile()?.takeIf { Files.isRegularFile(it) } ?: return
    for (line in Files.readAllLines(file, com.intellij.diagnostic.VMOptions.getFileCharset()).map { it.trim() }) {
      val property = line.takeIf { it.startsWith("-D") }?.removePrefix("-D")?.split('=', limit = 2)
      if (property != null && property[0].isNotEmpty()) System.setProperty(property[0], property.getOrElse(1) { "" })
      else if (line.isNotEmpty() && !line.startsWith("#")) LOG.info("VM option $line of $file is not applied: it takes a JVM of its own")
    }
    LOG.info("VM options of $file applied")
  }

  /**
   * Opens the first of [args] that names a solution (.sln), a solution filter (.slnf), a project file or a folder as the project;
   * in update mode (`update` first) none is opened.
   */
  fun openFromArguments(args: List<String>): Project? {
    if (args.firstOrNull() == "update") return null
    return args.map { Path.of(it) }.firstOrNull { it.extension.lowercase() in OPENED_EXTENSIONS || it.isDirectory() }?.let { openProject(it) }
  }

  /** Opens a solution file, a solution filter, a project file or a folder (its one solution file when it has one) as the project and runs its start-up activities. */
  fun openProject(path: Path): Project {
    val solution = if (path.isDirectory()) path.listDirectoryEntries("*.sln").singleOrNull() ?: path else path
    // the file system loads the project's folder as it opens, so what changes there outside from now on is told
    val fileSystem = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
    val folder = (if (solution.isDirectory()) solution else solution.toAbsolutePath().parent).toAbsolutePath().normalize()
    fileSystem.loadTree(folder)
    // and the folders of the projects the solution names outside it, which the watcher is asked to watch too (as `..\Shared\Shared.csproj`, or a filter's solution's)
    runCatching { when (solution.extension.lowercase()) { "sln" -> com.jetbrains.rd.backend.readSlnEntries(solution.toFile()); "slnf" -> com.jetbrains.rd.backend.readSlnfEntries(solution.toFile()); else -> emptyList() } }
      .getOrDefault(emptyList()).filter { !it.isFolder }.map { it.file.toPath().toAbsolutePath().normalize().parent }.filter { !it.startsWith(folder) }.distinct()
      .forEach(fileSystem::loadTree)
    val project = ProjectImpl(solution.toAbsolutePath())
    Disposer.register(application, project)
    descriptor.registerProjectParts(project)
    project.opened = true
    (ProjectManager.getInstance() as ProjectManagerImpl).add(project)
    this.project = project
    runStep("registering the project's client session") { ClientProjectSessionsManager.getInstance(project).registerLocalSession(project) }
    runStep("joining the project's editors to the backend") {
      com.jetbrains.rdclient.editors.FrontendTextControlHost.getInstance(project).joinEditorsOf(project)
    }
    runStep("creating the project's components") { descriptor.createProjectComponents(project) }
    LOG.info("Project opened: ${project.projectFilePath}")
    out.println("Project opened: ${project.name}")
    runBlocking {
      for (activity in INIT_PROJECT_ACTIVITIES.extensionList) {
        LOG.info("Init-project activity: ${activity.javaClass.name}")
        activity.run(project)
      }
    }
    runStep("creating the project's status bar") { com.intellij.openapi.wm.StatusBar.getInstance(project) }
    runStep("indexing the project's files") { com.intellij.util.indexing.FileBasedIndexImpl.startIndexing(project) }
    // the project's backend takes over the actions it does (none without a backend)
    runStep("creating the project's backend") { com.jetbrains.rdclient.services.IdeBackend.tryGetInstance(project) }
    // the host client shows the parameter info the backend shows in an editor
    runStep("showing the backend's parameter info") { com.jetbrains.rdclient.parameterInfo.FrontendParameterInfoHandler.showBackendSessions(project) }
    // Start-up activities run in the project's scope, each in a coroutine of its own (one may wait for as
    // long as the project is open); they end when the project closes.
    for (activity in STARTUP_ACTIVITIES.extensionList) {
      LOG.info("Start-up activity: ${activity.javaClass.name}")
      project.coroutineScope.launch {
        try {
          activity.execute(project)
        }
        catch (e: Exception) {
          if (e is kotlinx.coroutines.CancellationException) throw e
          LOG.error("Start-up activity ${activity.javaClass.name} failed", e)
        }
      }
    }
    return project
  }

  private fun registerActions() {
    val manager = ActionManager.getInstance()
    // the host's main menu and its menus, which the host's actions and the descriptor's (add-to-group) go into
    val menus = listOf("FileMenu" to "File", "EditMenu" to "Edit", "NavigateMenu" to "Navigate", "CodeMenu" to "Code", "ToolsMenu" to "Tools", "HelpMenu" to "Help")
    val mainMenu = com.intellij.openapi.actionSystem.DefaultActionGroup().also { manager.registerAction("MainMenu", it) }
    for ((id, text) in menus) mainMenu.add(com.intellij.openapi.actionSystem.DefaultActionGroup().also { it.templatePresentation.text = text; manager.registerAction(id, it) })
    fun register(element: org.w3c.dom.Element, group: com.intellij.openapi.actionSystem.DefaultActionGroup?) {
      val id = element.getAttribute("id")
      var action: AnAction? = null
      if (element.hasAttribute("class")) {
        action = application.instantiate(Class.forName(element.getAttribute("class"), true, application.classLoader)) as AnAction
        if (element.hasAttribute("text")) action.templatePresentation.text = element.getAttribute("text")
        manager.registerAction(id.ifEmpty { element.getAttribute("class") }, action)
        group?.add(action)
      }
      val children = element.childNodes
      for (i in 0 until children.length) (children.item(i) as? org.w3c.dom.Element)?.takeIf { it.tagName == "action" || it.tagName == "group" }
        ?.let { register(it, action as? com.intellij.openapi.actionSystem.DefaultActionGroup) }
      for (i in 0 until children.length) (children.item(i) as? org.w3c.dom.Element)?.takeIf { it.tagName == "add-to-group" && action != null }
        ?.let { (manager.getAction(it.getAttribute("group-id")) as? com.intellij.openapi.actionSystem.DefaultActionGroup)?.add(action!!) }
    }
    descriptor.actions.forEach { register(it, null) }
    manager.registerAction("InvalidateCaches", com.intellij.ide.actions.InvalidateCachesAction())
    manager.registerAction("CallHierarchy", com.intellij.ide.hierarchy.actions.BrowseCallHierarchyAction())
    manager.registerAction("TogglePowerSave", com.intellij.ide.actions.TogglePowerSaveAction())
    manager.registerAction("ToggleInlayHintsGlobally", com.intellij.codeInsight.hints.ToggleInlayHintsGloballyAction())
    manager.registerAction("CloseEditor", com.intellij.ide.actions.CloseEditorAction())
    manager.registerAction("ToggleRenderedDocPresentation", com.intellij.codeInsight.documentation.render.ToggleRenderedDocPresentationAction())
    manager.registerAction("InspectCode", com.jetbrains.rdclient.actions.base.BackendDelegatingAction("InspectCode"))
    manager.registerAction("InspectIncomingCalls", com.jetbrains.rdclient.actions.base.BackendDelegatingAction("InspectIncomingCalls"))
    // the host client hands the refactorings of a file (safe delete, move) to the backend, which has the front end's file system carry them out
    for (id in listOf("SafeDelete", "Move")) manager.registerAction(id, com.jetbrains.rdclient.actions.base.BackendDelegatingAction(id))
    // the backend's actions that ask for a colour or files
    for (id in listOf("PickColor", "AddReference", "AddExistingItems", "AddExistingFileOrFolder"))
      manager.registerAction(id, com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction(id))
    // the host client puts the backend's own actions in the place of the IDE's quick documentation, live-template insertion, type hierarchy,
    // copy reference, navigate to and parameter info
    for (id in listOf("QuickJavaDoc", "InsertLiveTemplate", "TypeHierarchy", "CopyReference", "ReSharperNavigateTo", "ParameterInfo"))
      manager.registerAction(id, com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction(com.jetbrains.rdclient.services.AppLevelIdeBackend.getInstance().getBackendActionId(id)))
    // the host's editor actions: those its editor action manager has a handler of
    for (id in listOf("EditorCopy", "EditorCut", "EditorPaste", "EditorEnter", "EditorTab", "EditorBackSpace", "EditorDelete", "EditorEscape"))
      manager.registerAction(id, com.intellij.openapi.editor.actionSystem.EditorAction(com.intellij.openapi.editor.actionSystem.EditorActionManager.getInstance().getActionHandler(id)))
    manager.registerAction("CodeCompletion", com.intellij.codeInsight.completion.actions.CodeCompletionAction())
    manager.registerAction("CollectTroubleshootingInformation", com.intellij.ide.actions.CollectTroubleshootingInformationAction())
    manager.registerAction("ShowSpecialPaths", com.intellij.ide.actions.ShowSpecialPathsAction())
    manager.registerAction("LogDebugConfigure", com.intellij.diagnostic.logs.LogDebugConfigureAction())
    manager.registerAction("OpenInXcode", intellij.cidr.cocoaPlistEditor.plistEditor.OpenInXcodeAction())
    for ((menu, ids) in listOf("FileMenu" to listOf("InvalidateCaches", "TogglePowerSave", "CloseEditor"), "EditMenu" to listOf("EditorCopy", "EditorCut", "EditorPaste", "CopyReference"),
                               "NavigateMenu" to listOf("ReSharperNavigateTo", "CallHierarchy", "TypeHierarchy"), "CodeMenu" to listOf("CodeCompletion", "QuickJavaDoc", "InsertLiveTemplate", "InspectCode"),
                               "HelpMenu" to listOf("CollectTroubleshootingInformation", "ShowSpecialPaths", "LogDebugConfigure")))
      ids.forEach { (manager.getAction(menu) as com.intellij.openapi.actionSystem.DefaultActionGroup).add(manager.getAction(it)) }
    // the texts the host's menus show for its actions that have none of their own (those handed to the backend carry the backend's id)
    mapOf("EditorCopy" to "Copy", "EditorCut" to "Cut", "EditorPaste" to "Paste", "CopyReference" to "Copy Reference", "ReSharperNavigateTo" to "Navigate To...",
          "TypeHierarchy" to "Type Hierarchy", "CodeCompletion" to "Basic Completion", "QuickJavaDoc" to "Quick Documentation",
          "InsertLiveTemplate" to "Insert Live Template...", "InspectCode" to "Inspect Code...").forEach { (id, text) -> manager.getAction(id).templatePresentation.text = text }
  }

  /** Updates the action registered under [id] in the open project and, when it is enabled, performs it on the UI thread. */
  fun runAction(id: String) {
    val action = ActionManager.getInstance().getAction(id) ?: return out.println("No action with id $id")
    val project = project
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        // the file of the selected editor, as actions on the current file read it
        CommonDataKeys.PSI_FILE.name -> project?.let { p -> com.intellij.openapi.fileEditor.FileEditorManager.getInstance(p).selectedFiles.firstOrNull()?.let { com.intellij.psi.PsiManager.getInstance(p).findFile(it) } }
        CommonDataKeys.VIRTUAL_FILE.name -> project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedFiles.firstOrNull() }
        CommonDataKeys.EDITOR.name -> project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedTextEditor }
        // the rest from the focused component: the debugger's view while its tab is open
        else -> debuggerTab?.let { com.intellij.ide.DataManager.getInstance().getDataContext(it.view).getData(dataId) }
      }
    }
    val event = AnActionEvent.createFromDataContext("HostLauncher", action.templatePresentation.clone(), context)
    action.update(event)
    val presentation = event.presentation
    out.println("Action $id: '${presentation.text}' enabled=${presentation.isEnabled} visible=${presentation.isVisible}")
    // the host remembers the action it performs last, for error reports
    if (presentation.isEnabled) IdeaLogger.ourLastActionId = id
    // a group run by id shows its actions in a popup (`popup choose <n>` runs one), as the host's Find Action does
    if (action is com.intellij.openapi.actionSystem.ActionGroup && presentation.isEnabled) return application.invokeAndWait {
      com.intellij.openapi.ui.popup.JBPopupFactory.getInstance().createActionGroupPopup(presentation.text, action, context,
        com.intellij.openapi.ui.popup.JBPopupFactory.ActionSelectionAid.NUMBERING, false).showInBestPositionFor(context)
    }
    // an action that fails is reported in the log, as the host's error reporting does, and the program goes on
    if (presentation.isEnabled) application.invokeAndWait { runCatching { action.actionPerformed(event) }.onFailure { LOG.error("Action $id failed", it) } }
    HostConsole.settle()
  }

  private var markedAt = 0L
  @Volatile private var markRan = 0L

  /** The wires to the backends: the launcher waits for them to be still. */
  private fun backendWires() = runCatching {
    application.protocolManager.protocolHosts.toList().filterIsInstance<com.jetbrains.rider.protocol.ProtocolHostWithBackend>().map { it.wire.realWire }
  }.getOrDefault(emptyList())

  /**
   * Still: the backend has handled all that the front end sent it, however long it took (each wire's peer has answered a ping sent
   * after it), nothing came after, and the UI thread has run what came (a dialog shown by then counts itself).
   */
  private fun still(): Boolean {
    // each wire is asked, so each one pings its peer when it has to
    if (backendWires().map { it.isStill() }.contains(false)) return false.also { markedAt = 0L }
    if (markedAt != 0L) return markRan == markedAt
    val at = System.nanoTime().also { markedAt = it }
    java.awt.EventQueue.invokeLater { markRan = at }
    return false
  }

  /** Busy: a backend is still at what the front end sent it before its last ping. */
  private fun backendBusy() = backendWires().any { it.peerBusy }

  /** Opens [at] (a path absolute, or relative to the solution's folder, with `:line:column` after it to put the caret there) in an editor of the open project. */
  fun openFile(at: String) {
    val project = project ?: return out.println("No project is open")
    val (path, line, column) = Regex("(.*?)(?::(\\d+):(\\d+))?").matchEntire(at)!!.destructured
    val solutionDir = Path.of(project.basePath!!)
    val file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFile(solutionDir.resolve(path).normalize())
      ?: return out.println("No file $path")
    // on the UI thread, where editors are made and joined to the backend
    var editors = emptyArray<com.intellij.openapi.fileEditor.FileEditor>()
    java.awt.EventQueue.invokeAndWait { editors = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true) }
    if (line.isNotEmpty()) java.awt.EventQueue.invokeAndWait {
      (editors.firstOrNull() as? com.intellij.openapi.fileEditor.TextEditor)?.editor?.let {
        // a line not in the file (one too large for a number among them) is refused as `caret add` refuses it; the column stays within its line, as `select` keeps it
        if (line.toIntOrNull() !in 1..it.document.lineCount) return@invokeAndWait out.println("No line $line")
        it.caretModel.moveToOffset(offsetInLine(it.document, line.toInt() - 1, column))
      }
    }
    out.println(if (editors.isEmpty()) "Cannot open $path in an editor" else "Opened ${file.name}")
    // the next command waits for the backend to take the file in (its markup reads the solution's files), so an action on it is updated by a backend at hand
    HostConsole.settle()
  }

  /** Types each character of [text] into the selected editor through the host's typed action, then prints the caret's line. */
  fun type(text: String) {
    val project = project ?: return out.println("No project is open")
    val editor = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedTextEditor ?: return out.println("No editor is open")
    val context = com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    // a key at a user's pace: once the backend has answered the keys before
    val requests = runCatching { com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor.getInstance(com.jetbrains.rdclient.client.getFrontendProjectSession(project).appSession) }.getOrNull()
    fun awaitAnswers() {
      val until = System.currentTimeMillis() + 2000
      while (requests?.isRequestQueueEmpty() == false && System.currentTimeMillis() < until) Thread.sleep(5)
    }
    for (c in text) {
      awaitAnswers()
      application.invokeAndWait { com.intellij.openapi.editor.actionSystem.TypedAction.getInstance().getHandler().execute(editor, c, context) }
    }
    awaitAnswers()
    application.invokeAndWait {
      val document = editor.document
      val line = document.getLineNumber(editor.caretModel.offset)
      out.println("Line ${line + 1}: ${document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line)))}")
    }
  }

  /** `select <line>:<column> <line>:<column>` selects that text in the selected editor (the caret at its end), so copy, cut and paste carry it. */
  fun select(args: String) {
    val editor = project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedTextEditor } ?: return out.println("No editor is open")
    val words = args.split(Regex("\\s+"))
    val positions = words.mapNotNull { Regex("(\\d+):(\\d+)").matchEntire(it)?.destructured }
    if (words.size != 2 || positions.size != 2) return out.println("Usage: select <line>:<column> <line>:<column>")
    application.invokeAndWait {
      val document = editor.document
      val (start, end) = positions.map { (line, column) ->
        val index = ((line.toIntOrNull() ?: Int.MAX_VALUE) - 1).coerceIn(0, maxOf(document.lineCount - 1, 0))
        offsetInLine(document, index, column)
      }.sorted()
      editor.caretModel.moveToOffset(end)
      editor.selectionModel.setSelection(start, end)
      out.println("Selected: ${document.getText(com.intellij.openapi.util.TextRange(start, end))}")
    }
  }

  /** The offset of [column] (digits, from 1) in line [index] (from 0) of [document], kept within that line (the column kept first, so a large one does not overflow). */
  private fun offsetInLine(document: com.intellij.openapi.editor.Document, index: Int, column: String) =
    document.getLineStartOffset(index) + ((column.toIntOrNull() ?: Int.MAX_VALUE) - 1).coerceIn(0, document.getLineEndOffset(index) - document.getLineStartOffset(index))

  /** `caret add <line>:<column>` adds a caret to the selected editor (the others stay); `caret` prints the carets. */
  fun caret(args: String) {
    val editor = project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedTextEditor } ?: return out.println("No editor is open")
    val words = args.split(Regex("\\s+"))
    application.invokeAndWait {
      val document = editor.document
      if (words[0] == "add") {
        val (line, column) = Regex("(\\d+):(\\d+)").matchEntire(words.getOrElse(1) { "" })?.destructured ?: return@invokeAndWait out.println("Usage: caret add <line>:<column>")
        if (line.toIntOrNull() !in 1..document.lineCount) return@invokeAndWait out.println("No line $line")
        if (editor.caretModel.addCaret(offsetInLine(document, line.toInt() - 1, column)) == null) out.println("A caret is already at $line:$column")
      }
      editor.caretModel.allCarets.forEach { val line = document.getLineNumber(it.offset); out.println("Caret at ${line + 1}:${it.offset - document.getLineStartOffset(line) + 1}") }
    }
  }

  /** `new|rename|delete <path> [<new name>]`: a file of the open project made, renamed or deleted as the user does in the project view (a write command). */
  fun editFile(args: String) {
    val project = project ?: return out.println("No project is open")
    val words = args.split(Regex("\\s+"))
    if (words.getOrElse(1) { "" }.isEmpty()) return out.println("Cannot ${words[0]}: no path given")
    val path = Path.of(project.basePath!!).resolve(words[1]).normalize()
    val fs = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
    val done = java.util.concurrent.atomic.AtomicBoolean()
    var failure: String? = null
    application.invokeAndWait {
      com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(project, {
        application.runWriteAction {
          try {
            when (words[0]) {
              "new" -> fs.findFileByNioFile(path.parent)?.createChildData(this, path.fileName.toString())?.also { done.set(true) }
              "rename" -> fs.findFileByNioFile(path)?.takeIf { words.size > 2 }?.rename(this, words[2])?.also { done.set(true) }
              "delete" -> fs.findFileByNioFile(path)?.delete(this)?.also { done.set(true) }
            }
          }
          catch (e: java.io.IOException) {
            failure = e.message
          }
        }
      }, "File ${words[0]}", null)
    }
    out.println(if (done.get()) "File ${words[0]}: $path" else "Cannot ${words[0]} $path" + (failure?.let { ": $it" } ?: ""))
  }

  /**
   * `model` prints the open solution's project model as the project view shows it: the workspace model's tree from the
   * solution down, each item's kind, a project's load status and an unloaded one's state, a solution's and a solution
   * folder's project counts, and whether the solution is in sync.
   */
  fun projectModel() {
    val project = project ?: return out.println("No project is open")
    val solution = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).getSolutionEntity()
      ?: return out.println("No project model yet")
    val statuses = com.jetbrains.rider.projectView.ProjectModelStatuses.getInstance(project)
    val counts = com.jetbrains.rider.projectView.workspace.impl.WorkspaceProjectsCount.getInstance(project)
    fun print(entity: com.jetbrains.rider.projectView.workspace.ProjectModelEntity, depth: Int) {
      val kind = when (val descriptor = entity.descriptor) {
        is com.jetbrains.rider.model.RdSolutionDescriptor ->
          "solution, ${counts.get(entity).let { "${it.total} projects, ${it.failed} failed, ${it.unloaded} unloaded, ${it.filtered} filtered" }}, ${if (statuses.isSolutionInSync) "in sync" else "out of sync"}"
        is com.jetbrains.rider.model.RdSolutionFolderDescriptor -> "solution folder, ${counts.get(entity).total} projects"
        is com.jetbrains.rider.model.RdProjectDescriptor -> "project, ${statuses.getProjectStatus(entity)?.name?.lowercase() ?: "no status"}"
        is com.jetbrains.rider.model.RdUnloadProjectDescriptor -> "unloaded project, ${descriptor.state}" + (descriptor.tooltip?.let { ": $it" } ?: "")
        is com.jetbrains.rider.model.RdProjectFolderDescriptor -> "folder"
        else -> null
      }
      out.println("  ".repeat(depth) + entity.name + (kind?.let { " ($it)" } ?: ""))
      entity.childrenEntities.forEach { print(it, depth + 1) }
    }
    print(solution, 0)
  }

  /** Like the host, a failing plug-in step is logged and the start goes on. */
  private fun runStep(what: String, step: () -> Unit) {
    try {
      step()
    }
    catch (e: Exception) {
      LOG.error("Failed $what", e)
    }
  }

  /** Shows the settings page with this id (or name) through ShowSettingsUtil on the UI thread, in the open project or the default one. */
  fun showSettings(id: String) {
    val target = project ?: ProjectManager.getInstance().defaultProject
    application.invokeAndWait { com.intellij.openapi.options.ShowSettingsUtil.getInstance().showSettingsDialog(target, id) }
  }

  /**
   * `editor` prints the selected editor's text as shown (collapsed folds as their placeholder, inlay hints in brackets) and the
   * backend's colour highlighters; `editor click <n> [right]` clicks the n-th inlay hint (1 for the first) with that button.
   */
  fun editorView(args: String) {
    val editor = project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedTextEditor } ?: return out.println("No editor is open")
    val words = args.split(Regex("\\s+"))
    application.invokeAndWait {
      val text = editor.document.text
      val inlays = editor.inlayModel.getInlineElementsInRange(0, text.length)
      if (words[0] == "click") {
        val renderer = inlays.getOrNull((words.getOrNull(1)?.toIntOrNull() ?: 0) - 1)?.renderer as? com.jetbrains.rdclient.daemon.highlighters.inlays.FrontendHintRenderer
        return@invokeAndWait renderer?.mouseClicked(editor as com.intellij.openapi.editor.ex.EditorEx, words.getOrNull(2) == "right") ?: out.println("No inlay hint ${words.getOrNull(1)}")
      }
      val shown = StringBuilder()
      var i = 0
      while (i <= text.length) {
        // an inlay other than a hint (virtual whitespace) shows its kind
        inlays.filter { it.offset == i }.forEach { shown.append("[${it.renderer as? com.jetbrains.rdclient.daemon.highlighters.inlays.FrontendHintRenderer ?: it.renderer.javaClass.simpleName}]") }
        val fold = editor.foldingModel.getCollapsedRegionAtOffset(i)?.takeIf { it.startOffset == i }
        if (fold != null) shown.append(fold.placeholderText) else text.getOrNull(i)?.let(shown::append)
        i = fold?.endOffset ?: (i + 1)
      }
      out.println(shown)
      // each with the colour it is painted in, when it has one
      com.intellij.openapi.editor.impl.DocumentMarkupModel.forDocument(editor.document, project, true)!!.allHighlighters
        .mapNotNull { h -> (h.getUserData(com.jetbrains.rdclient.daemon.FrontendMarkupAdapter.HIGHLIGHTER_MODEL) as? com.jetbrains.rd.ide.model.PlainHighlighterModel)?.let { it to h.textAttributes?.foregroundColor } }
        .forEach { (model, color) -> out.println("${model.attributeId}: ${text.substring(model.start, model.end)} (${model.start}-${model.end})" + (color?.let { c -> " #%06x".format(c.rgb and 0xFFFFFF) } ?: "")) }
      // the backend's typos, painted with the host's TYPO colours
      com.intellij.openapi.editor.impl.DocumentMarkupModel.forDocument(editor.document, project, true)!!.allHighlighters
        .mapNotNull { it.getUserData(com.jetbrains.rdclient.daemon.FrontendMarkupAdapter.HIGHLIGHTER_MODEL) }.filter { it.attributeId == "TYPO" }
        .forEach { out.println("typo: ${text.substring(it.start, it.end)} (${it.start}-${it.end})") }
      // highlighters kept from the file's last opening (the grave's zombies) have no backend model
      com.intellij.openapi.editor.impl.DocumentMarkupModel.forDocument(editor.document, project, true)!!.allHighlighters
        .filter { it.getUserData(com.jetbrains.rdclient.daemon.FrontendMarkupAdapter.HIGHLIGHTER_MODEL) == null && it.textAttributes != null }
        .forEach { out.println("kept from last opening: ${text.substring(it.startOffset, it.endOffset)} (${it.startOffset}-${it.endOffset})") }
      // the indent the host gives the file (the code style's file indent options providers first)
      com.intellij.psi.PsiDocumentManager.getInstance(project!!).getPsiFile(editor.document)?.let { com.intellij.application.options.CodeStyle.getIndentOptions(it) }
        ?.let { out.println("indent: ${if (it.USE_TAB_CHARACTER) "tabs" else "${it.INDENT_SIZE} spaces"}, tab size ${it.TAB_SIZE}") }
      editor.foldingModel.allFoldRegions.forEach { out.println("fold ${it.startOffset}-${it.endOffset} ${if (it.isExpanded) "expanded" else "collapsed"}") }
      com.intellij.codeInsight.documentation.render.DocRenderItemManager.getInstance().getItems(editor)?.forEach { out.println("doc ${it.highlighter.startOffset}-${it.highlighter.endOffset} ${if (it.foldRegion?.isExpanded == false) "rendered" else "as text"}: ${it.textToRender}") }
      com.intellij.openapi.editor.impl.stickyLines.StickyLinesModel.getModel(project!!, editor.document)?.getAllStickyLines()?.forEach { out.println("sticky line ${it.startOffset}-${it.endOffset}: ${it.debugText}") }
      com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project!!).getTopComponents(com.intellij.openapi.fileEditor.impl.text.TextEditorProvider.getInstance().getTextEditor(editor))
        .filterIsInstance<com.intellij.ui.EditorNotificationPanel>().forEach { out.println("panel: ${it.text}") }
      // the breadcrumbs at the caret, from the collector registered for the file, and the brace at the caret
      val file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.document)
      com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector.findBreadcrumbsCollector(project!!, file)?.computeCrumbs(file!!, editor.document, editor.caretModel.offset, null)
        ?.let { crumbs -> out.println("breadcrumbs: " + crumbs.joinToString(" > ") { it.getText() }) }
      com.intellij.codeInsight.highlighting.BraceHighlightingHandler.highlightAtCaret(project!!, editor).forEach(out::println)
    }
  }

  /** `statusbar` prints the open project's status bar widgets and their text; `statusbar click <id>` clicks one (left button). */
  fun statusBar(args: String) {
    val bar = com.intellij.openapi.wm.StatusBar.getInstance(project ?: return out.println("No project is open"))
    val words = args.split(Regex("\\s+"))
    application.invokeAndWait {
      if (words[0] == "click") {
        val component = (bar.getWidget(words.getOrElse(1) { "" }) as? com.intellij.openapi.wm.CustomStatusBarWidget)?.component
          ?: return@invokeAndWait out.println("No widget ${words.getOrElse(1) { "" }}")
        val click = java.awt.event.MouseEvent(component, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                                              java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, java.awt.event.MouseEvent.BUTTON1)
        component.mouseListeners.forEach { it.mouseClicked(click) }
        out.println("Clicked ${words[1]}")
      }
      else for (id in bar.widgetIds) {
        val component = (bar.getWidget(id) as? com.intellij.openapi.wm.CustomStatusBarWidget)?.component
        val text = (component as? com.intellij.openapi.wm.impl.status.TextPanel)?.text ?: (component as? javax.swing.JLabel)?.text
        out.println("$id: ${text ?: ""}")
      }
    }
  }

  /** Works the popup open last (see PopupConsole): prints it, types into its search, selects, chooses or cancels. */
  fun popup(args: String) {
    // with no list popup open, the command works the lookup shown in an editor
    val lookup = project?.let { com.intellij.codeInsight.lookup.impl.LookupManagerImpl.getInstance(it).activeLookup }?.takeIf { it.isShown }
    java.awt.EventQueue.invokeAndWait {
      if (lookup != null && com.intellij.ui.popup.PopupConsole.getCurrent() == null) lookup.command(args, out) else com.intellij.ui.popup.PopupConsole.command(args, out)
    }
    // what the choice started on the UI thread (its final step) runs before the next command is read
    java.awt.EventQueue.invokeAndWait { }
  }

  /** `progress` lists the cancellable progresses running; `progress cancel <title>` cancels the one whose title starts so, as its cancel button does. */
  fun progress(args: String) {
    val words = args.split(Regex("\\s+"), limit = 2)
    val title = words.getOrElse(1) { "" }
    when {
      words[0] == "cancel" && title.isEmpty() -> out.println("Give the progress's title")
      words[0] == "cancel" -> out.println(if (com.intellij.platform.ide.progress.RunningProgresses.cancel(title)) "Cancelled: $title" else "No running progress $title")
      else -> com.intellij.platform.ide.progress.RunningProgresses.titles().ifEmpty { listOf("No cancellable progress is running") }.forEach(out::println)
    }
  }

  /**
   * The host's device chooser: `devices` lists the open project's devices to run on (the chosen one marked `>`),
   * `devices choose <n>` makes the n-th the one to run on.
   */
  fun devices(args: String) {
    val project = project ?: return out.println("No project is open")
    val manager = com.jetbrains.rider.run.devices.ActiveDeviceManager.getInstance(project)
    val words = args.split(Regex("\\s+"))
    val devices = manager.devices.value
    if (words[0] == "choose") {
      val device = words.getOrNull(1)?.toIntOrNull()?.let { devices.getOrNull(it - 1) } ?: return out.println("No device ${words.getOrElse(1) { "" }}")
      application.invokeAndWait { manager.setActiveDevice(device) }
      return out.println("Chosen device: ${device.name} (${device.id})")
    }
    if (devices.isEmpty()) out.println("No devices")
    val chosen = (manager.activeDeviceView.value as? com.jetbrains.rider.run.devices.ConnectedDeviceView)?.device
    devices.forEachIndexed { i, device -> out.println("${if (device.id == chosen?.id) ">" else " "} ${i + 1}. ${device.name} (${device.id})") }
  }

  /** The debugger's tab opened last (`stacks`); the focus is in its view. */
  var debuggerTab: com.intellij.xdebugger.impl.ui.XDebugSessionTab? = null
    private set

  /**
   * `stacks [<pid>]` starts a debug session paused on the process (the backend's when none is named) and shows its threads
   * in the debugger's Parallel Stacks view, printed; `stacks` prints the open view again, `stacks key <key>` presses a key
   * (`LEFT`, `UP`, ...) on it.
   */
  fun parallelStacks(args: String) {
    val words = args.split(Regex("\\s+"))
    val tab = debuggerTab
    if (words[0] == "key" || (words[0].isEmpty() && tab != null)) {
      tab ?: return out.println("No debug session is open")
      return application.invokeAndWait {
        if (words[0] == "key" && !tab.pressKey(words.getOrElse(1) { "" })) out.println("No key ${words.getOrElse(1) { "" }}") else tab.print(out)
      }
    }
    val pid = if (words[0].isEmpty()) (project?.protocolHostIfExists as? com.jetbrains.rider.protocol.IProtocolHostWithBackend)?.resharperProcess?.backendPid
              else words[0].toLongOrNull()
    pid ?: return out.println(if (words[0].isEmpty()) "No backend process runs" else "Not a pid: ${words[0]}")
    val context = try {
      com.intellij.xdebugger.impl.ProcessSuspendContext(pid)
    } catch (e: java.io.IOException) {
      return out.println(e.message)
    }
    application.invokeAndWait {
      tab?.let { Disposer.dispose(it) }
      val session = com.intellij.xdebugger.impl.XDebugSessionImpl("process $pid")
      debuggerTab = com.intellij.xdebugger.impl.ui.XDebugSessionTab(session, project ?: application).also {
        session.positionReached(context)
        it.print(out)
      }
    }
  }

  /** Runs one typed command; returns false when the application has closed (`quit`, or a restart the code asked for). */
  fun runCommand(line: String): Boolean {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    when (words[0]) {
      "" -> {}
      "quit" -> quit()
      "action" -> runAction(words.getOrElse(1) { "" })
      "open" -> openFile(words.getOrElse(1) { "" })
      "settings" -> showSettings(words.getOrElse(1) { "" })
      "statusbar" -> statusBar(words.getOrElse(1) { "" })
      "popup" -> popup(words.getOrElse(1) { "" })
      "goto" -> goTo(words.getOrElse(1) { "" })
      "file" -> editFile(words.getOrElse(1) { "" })
      "model" -> projectModel()
      "errors" -> com.intellij.diagnostic.IdeErrorsDialog.command(words.getOrElse(1) { "" }, out)
      "type" -> type(words.getOrElse(1) { "" })
      "caret" -> caret(words.getOrElse(1) { "" })
      "editor" -> editorView(words.getOrElse(1) { "" })
      "select" -> select(words.getOrElse(1) { "" })
      "progress" -> progress(words.getOrElse(1) { "" })
      "tab" -> project?.let { p -> application.invokeAndWait { ToolWindowTrees.command(p, words.getOrElse(1) { "" }, out) } } ?: out.println("No project is open")
      "devices" -> devices(words.getOrElse(1) { "" })
      "stacks" -> parallelStacks(words.getOrElse(1) { "" })
      "key" -> KeyConsole.type(project, words.getOrElse(1) { "" }, out)
      "toolwindow" -> project?.let { p -> application.invokeAndWait { ToolWindowConsole.command(p, words.getOrElse(1) { "" }, out) } } ?: out.println("No project is open")
      else -> out.println("Unknown command: ${words[0]} (commands: action <id>, key <shortcut>, open <file>, type <text>, caret [add <line>:<column>], select <line>:<column> <line>:<column>, editor [click <n> [right]], tab [<tool window> [<row>]], devices [choose <n>], settings <id>, statusbar [click <id>], popup [type <text> | select <n> | choose <n> | expand <n> | cancel], stacks [<pid> | key <key>], toolwindow [<id> | <n> [value] | action <n>], progress [cancel <title>], quit)")
    }
    if (application.isDisposed) {
      if (application.restartRequested) out.println("Restart requested: start the program again")
      return false
    }
    return true
  }

  /** Tells the listeners the application closes, then disposes the projects and the application. */
  fun quit() {
    if (application.isDisposed) return
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(false)
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
    project?.let {
      (ProjectManager.getInstance() as ProjectManagerImpl).remove(it)
      application.messageBus.syncPublisher(ProjectLifecycleListener.TOPIC).afterProjectClosed(it)
      application.invokeAndWait { Disposer.dispose(it) }
    }
    application.exit()
    out.println("Application closed")
  }

  /**
   * `goto <class|symbol|file> <pattern>`: lists what that go-to popup finds for the pattern, as it would while the user types;
   * `goto members <file>`: the declarations of a file of the solution one can go to (asked of the project's go-to service).
   */
  private fun goTo(args: String) {
    val project = project ?: return out.println("No project is open")
    val words = args.split(Regex("\\s+"), limit = 2)
    if (words[0] == "members") {
      val file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFile(Path.of(project.projectFilePath!!).parent.resolve(words.getOrElse(1) { "" }).normalize())
        ?.takeIf { !it.isDirectory } ?: return out.println("No file ${words.getOrElse(1) { "" }}")
      val items = com.jetbrains.rider.globalNavigation.RdDotnetGotoService.getInstance(project).requestNavigableDeclarationsBlocking(file)
      if (items.isEmpty()) out.println("Nothing found")
      return items.forEach { out.println(com.intellij.ide.util.gotoByName.GotoPopups.describe(it)) }
    }
    val items = try {
      com.intellij.ide.util.gotoByName.GotoPopups.find(project, words[0], words.getOrElse(1) { "" })
    } catch (e: IllegalArgumentException) {
      return out.println(e.message)
    }
    if (items.isEmpty()) out.println("Nothing found")
    items.forEach { out.println(com.intellij.ide.util.gotoByName.GotoPopups.describe(it)) }
  }

  companion object {
    private val LOG = Logger.getInstance(HostLauncher::class.java)
    val LOAD_LISTENERS = ExtensionPointName<ApplicationLoadListener>("com.intellij.applicationLoadListener")
    val STARTUP_ACTIVITIES = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
    val APP_ACTIVITIES = ExtensionPointName<com.intellij.ide.ApplicationActivity>("com.intellij.applicationActivity")
    val INIT_PROJECT_ACTIVITIES = ExtensionPointName<InitProjectActivity>("com.intellij.initProjectActivity")
  }
}

/** The files the launcher opens as a project, besides a folder: solutions, solution filters and project files. */
private val OPENED_EXTENSIONS = setOf("sln", "slnf", "csproj", "vbproj", "fsproj", "vcxproj", "proj")

object Main {
  /** Arguments: the load listeners' arguments; the first that names a solution (.sln), a solution filter (.slnf), a project file or a folder is opened as the project (not in update mode). */
  @JvmStatic
  fun main(args: Array<String>) {
    if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    val launcher = HostLauncher()
    launcher.start(args.toList())
    launcher.openFromArguments(args.toList())
    while (true) {
      val line = HostConsole.ask("> ", command = true) ?: "quit"
      if (!launcher.runCommand(line)) break
    }
    System.exit(0)
  }
}
