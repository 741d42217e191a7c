/*
 * Checks how the feature-based binding policy decides whether an editor is bound to the backend. A
 * file of a language that has a FrontendParameterInfoHandler as its parameter info gets YES. A
 * file of a language with no such handler gets UNSURE. Two languages and their file types are
 * declared here and registered through a plugin descriptor written to the sandbox, which adds a
 * handler for Sheets only. Each decision writes a file into the solution folder, opens it and asks
 * the policy about the selected editor.
 */
package com.jetbrains.rider.parameterInfo

import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.util.ThreeState
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy
import com.jetbrains.rdclient.parameterInfo.FrontendParameterInfoHandler
import com.jetbrains.rider.completion.BoundEditorTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.Icon

/** An editor of a language whose parameter info the backend gives (a frontend handler stands for it) is bound to the backend. */
class RiderParameterInfoSupportTest : BoundEditorTestBase() {
  /**
   * The ID "Sheets" is the one the codeInsight.parameterInfo entry names; no such entry names
   * Notes.
   */
  object Sheets : Language("Sheets")
  object Notes : Language("PlainNotes")

  /**
   * The descriptor reaches this object through fieldName INSTANCE, the singleton field of a Kotlin
   * object.
   */
  object SheetsFileType : LanguageFileType(Sheets) {
    override fun getName() = "Sheets"
    override fun getDescription() = "Sheets"
    override fun getDefaultExtension() = "sheet"
    override fun getIcon(): Icon? = null
  }

  object NotesFileType : LanguageFileType(Notes) {
    override fun getName() = "PlainNotes"
    override fun getDescription() = "PlainNotes"
    override fun getDefaultExtension() = "pnotes"
    override fun getIcon(): Icon? = null
  }

  /**
   * Adds nothing to the base handler; only its class and its registration for Sheets matter.
   */
  class SheetsParameterInfo : FrontendParameterInfoHandler()

  @Test
  fun `the binding policy binds the editor of a language with backend parameter info and leaves another undecided`() {
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <fileType name="Sheets" implementationClass="${SheetsFileType::class.java.name}" fieldName="INSTANCE" extensions="sheet"/>
      <fileType name="PlainNotes" implementationClass="${NotesFileType::class.java.name}" fieldName="INSTANCE" extensions="pnotes"/>
      <codeInsight.parameterInfo language="Sheets" implementationClass="${SheetsParameterInfo::class.java.name}"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    /**
     * The policy is picked by simple class name among all registered binding policies; single
     * fails if that name is absent or appears twice.
     */
    val policy = FrontendTextControlBindingPolicy.EP_NAME.extensionList.single { it.javaClass.simpleName == "FeatureBasedTextControlBindingPolicy" }
    fun decision(name: String): ThreeState {
      // Both files get the same text, so only the extension, and through it the language, differs.
      Files.writeString(sandbox.resolve("Sln").resolve(name), "sum(1, 2)\n")
      openFile(name)
      return policy.shouldBind(FileEditorManager.getInstance(project).selectedTextEditor!!)
    }

    assertEquals(ThreeState.YES, decision("A.sheet"))
    /**
     * UNSURE, not NO: for a language without such a handler, this policy makes no decision.
     */
    assertEquals(ThreeState.UNSURE, decision("B.pnotes"))
  }
}
