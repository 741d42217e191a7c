/*
 * Attaches a hand-built rd markup model to a document and checks that its folding highlighter
 * becomes a fold region and its inlay hint becomes an inlay. The fold region's collapsed state
 * follows a folding settings object, registered through a plugin descriptor as a C# folding
 * options provider. Clicking the inlay sends the highlighter's id as a quick action request. A
 * change applied on the folding settings page re-reads the setting. Removing the highlighters from
 * the model removes the regions and inlays. The launcher has to be running and the descriptor
 * loaded before the project is created, because the project's parts come from that descriptor.
 */
package com.jetbrains.rider.daemon.highlighters

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterInteractionModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.highlighters.inlays.FrontendHintRenderer
import com.jetbrains.rdclient.daemon.highlighters.inlays.HintInlayHighlighterMarkupExtension
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingOptionsProvider
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings
import com.intellij.util.application
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * One folding checkbox keyed to the method folding attribute, on by default, so method bodies
 * start collapsed.
 */
object MethodFoldingSettings : RiderCodeFoldingSettings() {
  var methods by foldingCheckBox("ReSharper.METHOD_FOLDING", "Method bodies", true)
}

/**
 * The provider the test descriptor registers; it ties the settings object to the C# folding page.
 */
class MethodFoldingOptions : RiderCodeFoldingOptionsProvider<MethodFoldingSettings>(MethodFoldingSettings, "C#")

/** The backend's folding and inlay-hint highlighters of a document become fold regions and inlays of its editor. */
class BackendMarkupTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `folding highlighters become regions collapsed as the folding settings say, inlay hints become inlays`() {
    // The paths are set before the launcher starts, so configuration, caches and logs go into the
    // temporary directory.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <codeFoldingOptionsProvider instance="${MethodFoldingOptions::class.java.name}"/></extensions></idea-plugin>""")
    // Loads the extra descriptor, so the folding options provider is registered before the project
    // picks up its parts.
    launcher.descriptor.load(extra.toUri().toURL())
    // Registered with the application's disposer, so the project is disposed together with the
    // application.
    val project = ProjectImpl(sandbox.resolve("A.sln")).also { Disposer.register(launcher.application, it); launcher.descriptor.registerProjectParts(it) }
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("backend"), launcher.application, pair.front)
      val text = "class C {\n  void M(int a) { Use(a); }\n  void N() { M(1); }\n}\n"
      // inlays are shown in editors of files only
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(sandbox.resolve("C.cs"), text))!!
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      val editor = EditorFactory.getInstance().createEditor(document, project)
      // The body starts at the brace of M, and the fold ends just after the first closing brace
      // following it, giving "{ Use(a); }".
      val body = text.indexOf("{ Use")
      val markup = RdMarkupModel()
      markup.highlighters[1] = FoldingHighlighterModel(1, body, text.indexOf("}", body) + 1, "ReSharper.METHOD_FOLDING", "{...}")
      // The hint sits at the argument 1 in N's call M(1).
      markup.highlighters[2] = HintInlayHighlighterModel(2, text.indexOf("1)"), "ReSharper.PARAMETER_NAME_HINT", "a:")

      val lifetime = LifetimeDefinition()
      FrontendMarkupHost.attachMarkup(lifetime, project, document, session, markup)
      val region = editor.foldingModel.allFoldRegions.single()
      assertEquals("{ Use(a); }", text.substring(region.startOffset, region.endOffset))
      // method bodies are collapsed by the settings
      assertFalse(region.isExpanded)
      // Three characters into the body is inside the region, so the collapsed region is found
      // there.
      assertEquals(region, editor.foldingModel.getCollapsedRegionAtOffset(body + 3))
      val inlay = editor.inlayModel.getInlineElementsInRange(0, text.length).single()
      assertEquals(text.indexOf("1)"), inlay.offset)
      assertEquals("a:", inlay.renderer.toString())
      // a left click on the hint runs its quick action on the backend, through the registered interaction controller
      val interaction = HintInlayHighlighterInteractionModel().also { editor.putUserData(HintInlayHighlighterMarkupExtension.INTERACTION_MODEL_KEY, it) }
      val quickActions = ArrayList<Long>().also { ids -> interaction.inlayHintQuickActionRequested.advise(lifetime) { ids += it } }
      (inlay.renderer as FrontendHintRenderer).mouseClicked(editor as EditorEx, rightButton = false)
      // The request carries the highlighter's id, 2, as given to the hint model.
      assertEquals(listOf(2L), quickActions)

      // the setting changed on the folding page: the regions follow it
      MethodFoldingSettings.methods = false
      // Publishing changesApplied makes existing regions re-read the settings; setting the
      // property alone is not asserted to change them.
      application.messageBus.syncPublisher(EditorOptionsListener.FOLDING_CONFIGURABLE_TOPIC).changesApplied()
      assertTrue(region.isExpanded)

      // the backend takes its highlighters back
      markup.highlighters.remove(1)
      markup.highlighters.remove(2)
      // Removing the entries from the highlighter map takes away the fold region and the inlay.
      assertEquals(0, editor.foldingModel.allFoldRegions.size)
      assertTrue(editor.inlayModel.getInlineElementsInRange(0, text.length).isEmpty())
      lifetime.terminate()
    }
  }
}
