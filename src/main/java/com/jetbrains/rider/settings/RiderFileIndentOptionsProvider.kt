/*
 * Supplies per-file indent options for files whose language has a Rider typed handler. The values
 * come either from an open editor's synchronizer or from indent settings prefetched for the file's
 * project model entry. getIndentOptions clones the configured options for the file type and fills
 * in those values. It returns the clone only when something differs or language override is not
 * yet set, and null otherwise. Whenever it returns options it records the AUTODETECT_INDENTS
 * setting in a field, which later decides whether the status bar autodetect contributor is
 * offered.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.DetectableIndentOptionsProvider
import com.intellij.psi.codeStyle.FileIndentOptionsProvider
import com.intellij.psi.codeStyle.IndentStatusBarUIContributor
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.editor.getContinuousIndentSize
import com.jetbrains.rd.ide.editor.getIndentSize
import com.jetbrains.rd.ide.editor.getSmartTabs
import com.jetbrains.rd.ide.editor.getTabSize
import com.jetbrains.rd.ide.editor.getUseTab
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.document.findBestProjectModelIdForDocument
import com.jetbrains.rider.editorActions.RiderTypedHandlersSupport
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities

import javax.swing.Icon

internal class RiderFileIndentOptionsProvider : FileIndentOptionsProvider() {
  private val logger: Logger = Logger.getInstance(RiderFileIndentOptionsProvider::class.java)

  /**
   * Shared state written by applyAutodetectFlag inside getIndentOptions and read by
   * getIndentStatusBarUiContributor. It stays false until getIndentOptions has returned options at
   * least once, so no contributor is offered before then.
   */
  private var showAutodetectIndentOptions: Boolean = false


  /**
   * False when no typed handler is registered for the file's language, or when the registered one
   * reports itself unavailable for this file. This gates both getIndentOptions and
   * getActivatingAction.
   */
  private fun isHandlerAvailable(file: PsiFile): Boolean {
    val handler = RiderTypedHandlersSupport.forLanguage(file.language)
    return handler?.isAvailable(file) ?: false
  }

  override fun getIndentOptions(settings: CodeStyleSettings, psiFile: PsiFile): CommonCodeStyleSettings.IndentOptions? {
    // The assertion fails if this is called outside a read action.
    application.assertReadAccessAllowed()

    if (logger.isTraceEnabled) {
      logger.trace("RiderFileIndentOptionsProvider.getIndentOptions for `${psiFile.name}` start")
    }
    // Returning null here and below means this provider contributes no options for the file.
    if (!isHandlerAvailable(psiFile)) return null
    val project = psiFile.project
    if (project.isDisposed) return null
    val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)
    if (document == null) {
      return null
    }

    // The clone is what gets modified and returned, so the shared settings object is never
    // changed.
    val oldOptions = settings.getIndentOptions(psiFile.fileType).clone() as CommonCodeStyleSettings.IndentOptions

    // Only the first editor showing the document is consulted. With no editor, or an editor
    // without a synchronizer, the prefetched branch below is used instead.
    val editors = EditorFactory.getInstance().getEditors(document, project)
    val editor = editors.firstOrNull()
    val synchronizer = editor?.getEditorSynchronizer()

    if (synchronizer != null) {
      // Each value the synchronizer cannot supply falls back to the configured one. For example, a
      // null tab size with a configured TAB_SIZE of 4 yields 4, which then counts as no
      // difference.
      val tabSize = synchronizer.getTabSize() ?: oldOptions.TAB_SIZE
      if (logger.isTraceEnabled) {
        logger.trace("RiderFileIndentOptionsProvider.getIndentOptions for `${psiFile.name}`. Tab size is `$tabSize`.")
      }
      assert(tabSize >= 0)
      val indentSize = synchronizer.getIndentSize() ?: oldOptions.INDENT_SIZE
      assert(indentSize >= 0)
      val useTabs = synchronizer.getUseTab() ?: oldOptions.USE_TAB_CHARACTER
      val continuationIndentSize = synchronizer.getContinuousIndentSize() ?: oldOptions.CONTINUATION_INDENT_SIZE
      assert(continuationIndentSize >= 0)
      // Smart tabs are read from the synchronizer only when synchronization is on. Otherwise they
      // keep the configured value and can never trigger an override on their own.
      val shouldSynchronize = RiderSmartTabsBackendSynchronizer.shouldSynchronize(psiFile)
      val smartTabs = if(shouldSynchronize) {
        synchronizer.getSmartTabs() ?: oldOptions.SMART_TABS
      } else oldOptions.SMART_TABS

      // Options are returned if any value differs, or if the clone does not yet override language
      // options. So even all-equal values are returned once when the override flag is still false.
      // If nothing differs and the flag is set, control falls through to the final null.
      if (oldOptions.TAB_SIZE != tabSize ||
          indentSize != oldOptions.INDENT_SIZE ||
          useTabs != oldOptions.USE_TAB_CHARACTER ||
          continuationIndentSize != oldOptions.CONTINUATION_INDENT_SIZE ||
          smartTabs != oldOptions.SMART_TABS ||
          !oldOptions.isOverrideLanguageOptions
      ) {
        if (logger.isTraceEnabled) {
          logger.trace("RiderFileIndentOptionsProvider.getIndentOptions for `${psiFile.name}`: overriding settings")
        }
        // The flag marks these per-file options as overriding the language-specific indent
        // settings.
        oldOptions.isOverrideLanguageOptions = true
        oldOptions.TAB_SIZE = tabSize
        oldOptions.INDENT_SIZE = indentSize
        oldOptions.USE_TAB_CHARACTER = useTabs
        oldOptions.CONTINUATION_INDENT_SIZE = continuationIndentSize
        // Smart tabs are only overridden while synchronization is on
        if (shouldSynchronize) {
          oldOptions.SMART_TABS = smartTabs
        }
        return applyAutodetectFlag(settings, oldOptions)
      }
    }
    else {
      val vFile = psiFile.virtualFile
      // For a LightVirtualFile the lookup uses the file it was created from. Without any virtual
      // file there are no options.
      val originalVirtualFile = (if (vFile is LightVirtualFile) vFile.originalFile else vFile) ?: return null

      // Skip while the backend is updating the document
      if (!isPatchEngineEnabled() &&
          TextBufferDocumentSynchronizer.isBackendUpdateInProgress(document, project.getFrontendProjectSession().appSession)) {
        return null
      }

      // Resolves the file to project model entities and picks one id. An id of 0 ends the lookup
      // with null.
      val workspaceModel: WorkspaceModel = WorkspaceModel.getInstance(project) ?: return null
      val modelEntities = workspaceModel.getProjectModelEntities(originalVirtualFile, project)
      val projectModelId = modelEntities.findBestProjectModelIdForDocument(project)
      if (projectModelId == 0) {
        return null
      }
      // Settings are looked up by project model id and are null when nothing has been prefetched
      // for that id.
      val options = RiderPrefetchedIndentOptions.getInstance(project).getIndentSettings(projectModelId) ?: return null

      val shouldSynchronize = RiderSmartTabsBackendSynchronizer.shouldSynchronize(psiFile)

      if (oldOptions.TAB_SIZE != options.tabSize ||
          options.indentSize != oldOptions.INDENT_SIZE ||
          options.useTabs != oldOptions.USE_TAB_CHARACTER ||
          options.continuationIndentSize != oldOptions.CONTINUATION_INDENT_SIZE ||
          (options.smartTabs != oldOptions.SMART_TABS) && shouldSynchronize ||
          !oldOptions.isOverrideLanguageOptions
      ) {
        if (logger.isTraceEnabled) {
          logger.trace("RiderFileIndentOptionsProvider.getIndentOptions for `${psiFile.name}`: overriding settings")
        }
        oldOptions.isOverrideLanguageOptions = true
        oldOptions.TAB_SIZE = options.tabSize
        oldOptions.INDENT_SIZE = options.indentSize
        oldOptions.USE_TAB_CHARACTER = options.useTabs
        oldOptions.CONTINUATION_INDENT_SIZE = options.continuationIndentSize
        // Smart tabs are only overridden while synchronization is on
        if (shouldSynchronize) {
          oldOptions.SMART_TABS = options.smartTabs
        }
        return applyAutodetectFlag(settings, oldOptions)
      }
    }

    // Reached when the chosen source matches the configured options that already override language
    // settings, or when the editor branch found nothing to change.
    return null
  }

  override fun getIndentStatusBarUiContributor(indentOptions: CommonCodeStyleSettings.IndentOptions): IndentStatusBarUIContributor? {
    // The field is per provider instance, so it reflects the last getIndentOptions call that
    // returned options, whichever file that was.
    return if (showAutodetectIndentOptions) AutodetectUIContributor(indentOptions) else null
  }

  override fun getActivatingAction(activeUiContributor: CodeStyleStatusBarUIContributor?, file: PsiFile): AnAction? {
    return when {
      // The detection action is offered only for files with an available handler and when no
      // contributor is currently active.
      isHandlerAvailable(file) && activeUiContributor == null -> DetectableIndentOptionsProvider.getActivatingIndentDetectionAction(
        activeUiContributor, file)
      else -> null
    }
  }

  /**
   * Returns the options unchanged; only the recorded autodetect flag is updated.
   */
  private fun applyAutodetectFlag(settings: CodeStyleSettings, options: CommonCodeStyleSettings.IndentOptions): CommonCodeStyleSettings.IndentOptions {
    showAutodetectIndentOptions = settings.AUTODETECT_INDENTS
    return options
  }

  /**
   * Status bar contributor created only while showAutodetectIndentOptions is true. It wraps the
   * options it was given.
   */
  private class AutodetectUIContributor constructor(options: CommonCodeStyleSettings.IndentOptions?) : IndentStatusBarUIContributor(options) {
    override fun getActions(file: PsiFile): Array<AnAction>? {
      return null
    }

    override fun createDisableAction(project: Project): DumbAwareAction {
      return DumbAwareAction.create(
        ApplicationBundle.message("code.style.indent.detector.disable")) { e -> disableIndentDetection(project, e) }
    }

    override fun getIcon(): Icon {
      return DetectableIndentOptionsProvider.getIndentDetectionIcon()
    }

    override fun getHint(): String {
      return ApplicationBundle.message("code.style.indent.option.detected")
    }

    override fun getActionGroupTitle(): String {
      return ApplicationBundle.message("code.style.indent.detector.title")
    }

    /**
     * This only checks that a typed handler is registered for the language. It does not call
     * isAvailable as isHandlerAvailable does.
     */
    override fun areActionsAvailable(file: VirtualFile): Boolean {
      val fileType = file.fileType
      if (fileType !is LanguageFileType) return false
      val language = fileType.language
      return RiderTypedHandlersSupport.forLanguage(language) != null
    }

    /**
     * Turns indent detection off for the whole project through the platform provider. The action
     * event is not consulted.
     */
    private fun disableIndentDetection(project: Project, e: AnActionEvent?) {
      DetectableIndentOptionsProvider.setIndentDetectionEnabled(project, false)
    }
  }
}
