/*
 * Registers two languages, each with its own file type, through a plugin descriptor loaded into
 * the running host. A markup adapter factory is registered for only one of the two languages. The
 * support lookup must find the factory for files of that language's type, even when the
 * extension's case differs. It must report no support for the other language's files and find no
 * factory for an unregistered extension. The launcher is quit in a finally block.
 */
package com.jetbrains.rider.daemon

import com.intellij.idea.HostLauncher
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterFactory
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.Icon

/**
 * The language named in the adapter factory's registration.
 */
object MarkedLanguage : Language("MarkedLang")
/**
 * Has a file type but no adapter factory registered.
 */
object PlainLanguage : Language("PlainLang")

/**
 * The private constructor allows only the two instances below, which the descriptor's fieldName
 * attributes select.
 */
class MarkedFileType private constructor(language: Language, private val ext: String) : LanguageFileType(language) {
  override fun getName() = ext
  override fun getDescription() = ext
  override fun getDefaultExtension() = ext
  override fun getIcon(): Icon? = null

  companion object {
    @JvmField val MARKED = MarkedFileType(MarkedLanguage, "mk")
    @JvmField val PLAIN = MarkedFileType(PlainLanguage, "pl")
  }
}

/**
 * No members of its own; the tests check only that the lookup returns an instance of this class.
 */
class MarkedAdapterFactory : FrontendMarkupAdapterFactory

class RiderHighlightingSupportTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `backend markup is shown in files whose type's language registers an adapter factory`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      val extra = sandbox.resolve("extra.xml")
      Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
        <fileType name="mk" implementationClass="${MarkedFileType::class.java.name}" fieldName="MARKED" extensions="mk"/>
        <fileType name="pl" implementationClass="${MarkedFileType::class.java.name}" fieldName="PLAIN" extensions="pl"/>
        <backend.markup.adapterFactory language="MarkedLang" implementation="${MarkedAdapterFactory::class.java.name}"/>
        </extensions></idea-plugin>""")
      // Loaded after start, so these registrations join the running application.
      launcher.descriptor.load(extra.toUri().toURL())
      // Writes "x" to a new sandbox file and resolves it through the local file system; the !!
      // fails if it is not found.
      fun file(name: String) = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(sandbox.resolve(name), "x").toFile())!!

      assertTrue(RiderHighlightingSupport.findFactory(file("a.mk")) is MarkedAdapterFactory)
      // The extension "MK" is upper case yet maps to the same type, so the factory is still found.
      assertTrue(RiderHighlightingSupport.isAvailable(file("b.MK")))
      // "pl" maps to PlainLang, which has no factory.
      assertFalse(RiderHighlightingSupport.isAvailable(file("c.pl")))
      // "txt" matches neither registered type, so no factory is found.
      assertNull(RiderHighlightingSupport.findFactory(file("d.txt")))
    }
    finally {
      launcher.quit()
    }
  }
}
