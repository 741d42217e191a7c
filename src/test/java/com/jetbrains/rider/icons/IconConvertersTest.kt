package com.jetbrains.rider.icons

import com.intellij.icons.AllIcons
import com.intellij.idea.HostLauncher
import com.intellij.openapi.util.IconLoader
import com.jetbrains.rd.ide.model.CompositionIconModel
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ide.model.ShellIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import icons.ReSharperIcons
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** The backend's icon models turned into icons by the converters the descriptor registers. */
class IconConvertersTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `icon models resolve to the front end's resources, the file types, or the invalid icon`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).start(listOf("update"))

    // a one-word pack is the folder; a qualified pack takes the namespace word before the class
    val byPack = ProtocolIconRegistry.createIcon(ImageSourceIconModel("ProjectModel", "Solution")) as IconLoader.ResourceIcon
    assertTrue(byPack.url.toString().endsWith("resharper/ProjectModel/Solution.svg"), byPack.toString())
    assertSame(byPack, ProtocolIconRegistry.createIcon(ImageSourceIconModel("ProjectModel", "Solution")))
    val qualified = ProtocolIconRegistry.createIcon(ImageSourceIconModel("JetBrains.ProjectModel.Resources.ProjectModelThemedIcons", "Solution"))
    assertEquals(byPack.url, (qualified as IconLoader.ResourceIcon).url)
    // two words name no folder; a missing resource gives the invalid icon too
    assertSame(ReSharperIcons.Special.InvalidIcon, ProtocolIconRegistry.createIcon(ImageSourceIconModel("Two.Words", "Solution")))
    assertSame(ReSharperIcons.Special.InvalidIcon, ProtocolIconRegistry.createIcon(FrontendIconModel("resharper/None/Missing.svg")))
    assertTrue(ProtocolIconRegistry.createIcon(FrontendIconModel("/resharper/ProjectModel/Solution.svg")) is IconLoader.ResourceIcon)
    // no file type is registered for .cs here
    assertSame(AllIcons.FileTypes.Unknown, ProtocolIconRegistry.createIcon(ShellIconModel(".cs")))
    // a composition is shown only when its joined icon exists
    assertNull(ProtocolIconRegistry.createIcon(CompositionIconModel(listOf(ImageSourceIconModel("PsiSymbols", "Class")))))
  }
}
