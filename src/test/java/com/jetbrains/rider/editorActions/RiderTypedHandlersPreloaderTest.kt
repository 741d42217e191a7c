/*
 * Checks that handlers registered on the typed-handler extension point are created while the
 * application starts, before any key is typed. CountedTypedHandler adds one to a shared counter
 * each time it is constructed. The test registers it by class name for an empty language, starts a
 * host launcher and waits until exactly one instance exists.
 */
package com.jetbrains.rider.editorActions

import com.intellij.idea.HostLauncher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rider.requests.awaitTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/** A typed handler that counts its creations. */
class CountedTypedHandler : FrontendTypedHandler {
  /**
   * The counter sits in the companion object, so it counts across all instances in the JVM. The
   * wait succeeds only while the count is exactly 1.
   */
  init {
    created.incrementAndGet()
  }

  override fun isCompletionTerminator(editor: Editor, c: Char) = false
  override fun isWritableTypingAssist(editor: Editor, c: Char) = false
  override fun isBackendTypedActionSync(frontendId: String, project: Project) = false
  override fun isAvailable(file: PsiFile) = true
  override fun isAvailable(file: PsiFile, offset: Int) = true

  companion object {
    val created = AtomicInteger()
  }
}

class RiderTypedHandlersPreloaderTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the typed handlers are created when the application has started, before any key is typed`() {
    // The config and system paths point into the sandbox before the launcher is built, so its
    // application does not write outside the test's temporary folder.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    // The extension is registered before start, so it is already present when the application
    // starts and creates the typed handlers.
    ExtensionsAreaImpl.of(launcher.application).registerExtension(RiderTypedHandlersSupport.EP_NAME,
      ExtensionsAreaImpl.Entry(mapOf("language" to "", "implementationClass" to CountedTypedHandler::class.java.name), null))
    launcher.start(listOf("update"))
    try {
      awaitTrue("the typed handler created") { CountedTypedHandler.created.get() == 1 }
    }
    finally {
      launcher.quit()
    }
  }
}
