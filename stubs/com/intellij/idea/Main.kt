// Stand-in for the host platform's start: reads the plug-in descriptor, creates the application,
// registers what the descriptor names, calls the application load listeners with the command-line
// arguments, opens the solution given on the command line as the project, runs its start-up
// activities, then reads typed commands (`quit` and the ones HostLauncher.runCommand lists).
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.ApplicationLoadListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.runBlocking
import java.io.BufferedReader
import java.io.InputStreamReader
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
    ApplicationManager.setApplication(application, Disposer.newDisposable("application holder"))
    application.registerService(ProjectManager::class.java.name, ProjectManagerImpl::class.java.name)
    descriptor.load(descriptorUrl)
    LOG.info("Plug-in ${descriptor.pluginId} loaded from $descriptorUrl")
    out.println("Application started: plug-in ${descriptor.pluginId}")
    val configPath = PathManager.getConfigDir()
    Files.createDirectories(configPath)
    runBlocking {
      for (listener in LOAD_LISTENERS.extensionList) listener.beforeApplicationLoaded(application, configPath, args)
    }
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appStarted()
  }

  /** Opens a solution file (or the one solution file in a folder) as the project and runs its start-up activities. */
  fun openProject(path: Path): Project {
    val solution = if (path.isDirectory()) path.listDirectoryEntries().single { it.extension == "sln" } else path
    val project = ProjectImpl(solution.toAbsolutePath())
    Disposer.register(application, project)
    descriptor.registerProjectParts(project)
    project.opened = true
    (ProjectManager.getInstance() as ProjectManagerImpl).add(project)
    this.project = project
    LOG.info("Project opened: ${project.projectFilePath}")
    out.println("Project opened: ${project.name}")
    runBlocking {
      for (activity in STARTUP_ACTIVITIES.extensionList) {
        LOG.info("Start-up activity: ${activity.javaClass.name}")
        activity.execute(project)
      }
    }
    return project
  }

  /** Runs one typed command; returns false when the command was `quit`. */
  fun runCommand(line: String): Boolean {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    when (words[0]) {
      "" -> {}
      "quit" -> {
        quit()
        return false
      }
      else -> out.println("Unknown command: ${words[0]} (commands: quit)")
    }
    return true
  }

  /** Tells the listeners the application closes, then disposes the projects and the application. */
  fun quit() {
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(false)
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
    project?.let {
      (ProjectManager.getInstance() as ProjectManagerImpl).remove(it)
      Disposer.dispose(it)
    }
    application.exit()
    out.println("Application closed")
  }

  companion object {
    private val LOG = Logger.getInstance(HostLauncher::class.java)
    val LOAD_LISTENERS = ExtensionPointName<ApplicationLoadListener>("com.intellij.applicationLoadListener")
    val STARTUP_ACTIVITIES = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
  }
}

object Main {
  /** Arguments: the load listeners' arguments; the first that names a .sln file or a folder is opened as the project. */
  @JvmStatic
  fun main(args: Array<String>) {
    val launcher = HostLauncher()
    launcher.start(args.toList())
    args.map { Path.of(it) }.firstOrNull { it.extension == "sln" || it.isDirectory() }?.let { launcher.openProject(it) }
    val input = BufferedReader(InputStreamReader(System.`in`))
    while (true) {
      print("> ")
      System.out.flush()
      val line = input.readLine() ?: "quit"
      if (!launcher.runCommand(line)) break
    }
    System.exit(0)
  }
}
