/*
 * Checks how the auto-popup and auto-import policies are looked up for each language. Three test
 * languages are declared here, with DerivedLang based on BaseLang. An extra plugin descriptor,
 * written to the sandbox and loaded into a running host, registers one policy of each kind, and
 * only for PolicyBase. The assertions show that the auto-popup lookup for DerivedLang finds the
 * base language's policy, while OtherLang gets none. The auto-import lookup finds the policy only
 * for BaseLang itself.
 */
package com.jetbrains.rider.intentions

import com.intellij.idea.HostLauncher
import com.intellij.lang.Language
import com.intellij.psi.PsiFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rider.completion.AutoPopupBackendSupportPolicy
import com.jetbrains.rider.completion.AutoPopupFrontendSupportPolicy
import com.jetbrains.rider.completion.RiderAutoPopupSupportPolicy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The ids given here must match the language attributes in the XML below.
 */
object BaseLang : Language("PolicyBase")
object DerivedLang : Language(BaseLang, "PolicyDerived")
object OtherLang : Language("PolicyOther")

/**
 * Created by the host from the class name in the XML; only its backend policy is asserted.
 */
class TrustBackendPopup : RiderAutoPopupSupportPolicy {
  override val backendPolicy = AutoPopupBackendSupportPolicy.TRUST_BACKEND
  override val frontendPolicy = AutoPopupFrontendSupportPolicy.GENERIC_IJ
}

/**
 * Registered for PolicyBase alone; the test asserts that DerivedLang does not get it.
 */
class BackendImport : RiderAutoImportSupportPolicy {
  override val policy = AutoImportSupportPolicy.BACKEND
}

class LanguagePoliciesTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * The stub files differ only in their language, so each assertion below shows the per-language
   * lookup.
   */
  private fun fileIn(language: Language) = object : PsiFile {
    override fun getName() = "f"
    override fun getLanguage() = language
    override fun getVirtualFile(): VirtualFile? = null
    override fun getProject(): Project? = null
    override fun isDirectory() = false
  }

  @Test
  fun `auto-popup policies are inherited from base languages, auto-import policies only by the language itself`() {
    // Set before the launcher starts, so the host keeps its folders in the sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      val extra = sandbox.resolve("extra.xml")
      // The implementation names are taken from the Kotlin classes and the language attributes use
      // BaseLang's id.
      Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
        <backend.autoPopup.support language="PolicyBase" implementation="${TrustBackendPopup::class.java.name}"/>
        <backend.auto.import.support language="PolicyBase" implementation="${BackendImport::class.java.name}"/>
        </extensions></idea-plugin>""")
      // Loaded into the running host, after start.
      launcher.descriptor.load(extra.toUri().toURL())

      // DerivedLang has no registration of its own, so this result comes through its base
      // language.
      assertEquals(AutoPopupBackendSupportPolicy.TRUST_BACKEND, RiderAutoPopupSupport.forLanguage(DerivedLang)?.backendPolicy)
      assertTrue(RiderAutoPopupSupport.isAvailable(fileIn(DerivedLang)))
      // OtherLang has no base and no registration, so the lookup is null and the file is not
      // available.
      assertNull(RiderAutoPopupSupport.forLanguage(OtherLang))
      assertFalse(RiderAutoPopupSupport.isAvailable(fileIn(OtherLang)))

      assertEquals(AutoImportSupportPolicy.BACKEND, RiderAutoImportSupport.getPolicy(fileIn(BaseLang)))
      assertTrue(RiderAutoImportSupport.isAvailable(fileIn(BaseLang)))
      // no walk to the base language: the derived language falls back to the front end
      assertEquals(AutoImportSupportPolicy.FRONTEND, RiderAutoImportSupport.getPolicy(fileIn(DerivedLang)))
      assertFalse(RiderAutoImportSupport.isAvailable(fileIn(DerivedLang)))
    }
    finally {
      launcher.quit()
    }
  }
}
