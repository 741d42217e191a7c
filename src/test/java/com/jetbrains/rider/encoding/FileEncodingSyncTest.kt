package com.jetbrains.rider.encoding

import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.encoding.EncodingProjectManager
import com.intellij.openapi.vfs.encoding.EncodingProjectManagerImpl
import com.jetbrains.rd.ide.model.DocumentEncoding
import com.jetbrains.rd.ide.model.DocumentEncodingType
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.projectView.SolutionBackend
import com.jetbrains.rider.protocol.protocolHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class FileEncodingSyncTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `encodings set in the IDE reach the settings model, by the file's path, and leave it with the file`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // System properties are shared across the JVM, so the second test clears this one before
    // starting.
    System.setProperty("rider.disable.resharper.backend", "true")
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val source = sandbox.resolve("Legacy.cs")
    Files.writeString(source, "class Legacy {}")

    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    // the project's backend service (RiderDefaultBackend) waits for other areas; the solution-reading stand-in of SolutionOpenTest serves
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <projectService serviceInterface="${IdeBackend::class.java.name}" serviceImplementation="${SolutionBackend::class.java.name}"/>
      </extensions></idea-plugin>""")
    // The descriptor is loaded before the project exists, so the project picks up the service it
    // registers.
    launcher.descriptor.load(extra.toUri().toURL())
    try {
      // The project is disposed along with the application when the launcher quits.
      val project = ProjectImpl(sln)
      Disposer.register(launcher.application, project)
      // The project's parts are registered, the project is marked opened and a local session is
      // added before any project service is asked for.
      launcher.descriptor.registerProjectParts(project)
      project.opened = true
      ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
      val encodings = EncodingProjectManager.getInstance(project) as EncodingProjectManagerImpl
      // The default is set before the activity runs, so its first sync must carry ISO-8859-1.
      encodings.setDefaultCharsetName("ISO-8859-1")

      // the start-up activity as the launcher runs it
      val activity = HostLauncher.STARTUP_ACTIVITIES.extensionList.filterIsInstance<FileEncodingSyncActivity>().single()
      // execute is a suspend function, so it is run to completion here.
      runBlocking { activity.execute(project) }
      val model = project.protocolHost.protocol.settingsModel
      assertEquals(DocumentEncoding(DocumentEncodingType.ISO88591, false, ""), model.defaultEncoding.valueOrNull)

      val file = LocalFileSystem.getInstance().findFileByNioFile(source)!!
      encodings.setEncoding(file, Charset.forName("windows-1252"))
      // windows-1252 goes as ByName with its charset name, keyed by the file's path string.
      assertEquals(DocumentEncoding(DocumentEncodingType.ByName, false, "windows-1252"), model.fileEncodings[source.toString()])
      encodings.setEncoding(file, StandardCharsets.UTF_16LE)
      // UTF-16LE maps to its own type, replacing the earlier entry for the same path.
      assertEquals(DocumentEncodingType.UTF16LE, model.fileEncodings[source.toString()]?.type)

      encodings.setDefaultCharsetName("UTF-8")
      // A new default is checked right away with no waiting, so the model is updated during
      // setDefaultCharsetName.
      assertEquals(DocumentEncodingType.UTF8, model.defaultEncoding.valueOrNull?.type)
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  fun `from the start, an encodings file naming an unknown charset still has its other encodings synced`() {
    System.clearProperty("rider.disable.resharper.backend")
    val sln = sandbox.resolve("sln/App.sln")
    Files.writeString(Files.createDirectories(sandbox.resolve("sln/Legacy")).resolve("Old.cs"), "class Old {}")
    Files.writeString(Files.createDirectories(sandbox.resolve("sln/Broken")).resolve("New.cs"), "class New {}")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    // The file is written where the solution's IDE settings folder lives; ${'$'} yields a literal
    // $ so that PROJECT_DIR is not taken as a Kotlin template.
    Files.writeString(Files.createDirectories(sandbox.resolve("sln/.idea/.idea.App/.idea")).resolve("encodings.xml"), """
      <project version="4"><component name="Encoding">
        <file url="file://${'$'}PROJECT_DIR${'$'}/Broken" charset="no-such-charset" />
        <file url="file://${'$'}PROJECT_DIR${'$'}/Legacy" charset="windows-1252" />
      </component></project>""".trimIndent())
    val (launcher, project) = com.jetbrains.rider.startOnSolution(sandbox, sln, PrintStream(ByteArrayOutputStream(), true))
    try {
      val model = project.protocolHost.protocol.settingsModel
      // a folder's encoding goes as that of each file in it
      val old = sandbox.resolve("sln/Legacy/Old.cs").toString()
      // The sync happens after start-up, so the test waits for the Legacy file's entry to appear.
      com.jetbrains.resharper.model.awaitTrue("the encodings synced") { model.fileEncodings.containsKey(old) }
      // The whole map is compared: it holds only Old.cs, with nothing for the Broken folder's file
      // and no other entries.
      assertEquals(mapOf(old to DocumentEncoding(DocumentEncodingType.ByName, false, "windows-1252")), model.fileEncodings.toMap())
    }
    finally {
      launcher.quit()
    }
  }
}
