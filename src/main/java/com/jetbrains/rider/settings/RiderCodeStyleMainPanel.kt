/*
 * Builds a tabbed code style settings panel whose tabs are filled with option pages requested by
 * id from the current SettingsViewModelHost, and keeps a local copy of custom scheme values in
 * step with the dialog's transaction storage. initTabs creates one tab per page id, asks the host
 * for each page's content, picks a view by content type and adds an auto-detect banner at most
 * once. resetImpl, apply and isModified move or compare values between mySettings and the
 * RiderCustomCodeStyleSettings data. When scheme support is on, syncTransactionStorage pushes
 * mySettings into the transaction storage each time the panel is shown, and mirrors later storage
 * changes back into mySettings. myTabsLifetime is created in initTabs and terminated in dispose.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.TabbedLanguageCodeStylePanel
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.popups.ProtoViewModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rider.model.BeSimpleOptionsPageContent
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.NamingPageContentBase
import com.jetbrains.rider.protocol.protocolOrFirstExistentForDefault
import com.jetbrains.rider.settings.codeStyle.RiderCodeStyleTabPanel
import java.awt.BorderLayout
import java.awt.event.HierarchyEvent
import java.util.concurrent.TimeoutException
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class RiderCodeStyleMainPanel(language: Language?, currentSettings: CodeStyleSettings, settings: CodeStyleSettings) : TabbedLanguageCodeStylePanel(language, currentSettings, settings) {
  /**
   * Local copy of custom scheme values: resetImpl reloads it from the settings, apply writes it
   * back, and syncTransactionStorage mirrors it to and from the dialog's transaction storage.
   */
  private val mySettings = mutableMapOf<KeyPathComponents, PredefinedValue>()

  /**
   * Set in initTabs only when a host exists; it is an empty closure when scheme support is off,
   * and resetImpl invokes it after reloading mySettings.
   */
  private var mySchemeRefresher: (() -> Unit)? = null
  /**
   * Nested in the host's dialog lifetime and owning every tab panel and bound view; the assert in
   * initTabs expects it to be created only once per instance.
   */
  private var myTabsLifetime: LifetimeDefinition? = null

  /**
   * Page id (used to request the page from the host) mapped to the value handed to each tab panel;
   * stays null when initTabs ran without a host, so resetImpl then fires no page resets.
   */
  private var myPages: Map<String, String>? = null

  override fun dispose() {
    myTabsLifetime?.terminate()
    super.dispose()
  }

  override fun initTabs(settings: CodeStyleSettings) {
    LOG.trace("RiderCodeStyleMainPanel::initTabs")
    IPermittedModalities.getInstance().allowPumpProtocolForComponent(panel!!, this)

    val host = SettingsViewModelHost.currentInstance
    // Without a host, tabs are created only in a headless environment, as one fallback tab;
    // otherwise the panel is left without tabs.
    if (host != null) {
      assert(myTabsLifetime == null){"myTabsLifetime is not null"}
      myTabsLifetime = host.currentDialogLifetime.createNested()

      myPages = if(settings is RiderCodeStyleSettings) {
        settings.pages
      } else {
        settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).pages
      }

      LOG.trace { "Preparing to initialize ${myPages?.size} pages for the Code Style settings page." }

      // Created before any reset so that resetImpl can push freshly loaded values into the
      // transaction storage.
      mySchemeRefresher = host.createSchemeRefresher()

      // Captured by every page callback, so only the first page that asks for the auto-detect
      // button adds the banner, even if several pages ask.
      var hasAutoDetection = false
      myPages!!.forEach {
        val tabPanel = RiderCodeStyleTabPanel(defaultLanguage, UnknownFileType.INSTANCE, it.value, myTabsLifetime!!, settings)
        // The tab is added right after this request, whether or not the callback below has already
        // given it content.
        host.requestFullPage(it.key) { page ->
          val content = page.content
          tabPanel.searchableKeywords = page.searchableKeywords.getAllKeywords()
          if (content is CodeStylePageContent) {
            if (content.showAutoDetectButton && !hasAutoDetection) {
              hasAutoDetection = true
              val panel = createAutoDetectPanel(content)
              this.panel!!.add(panel, BorderLayout.NORTH)
            }
            tabPanel.setContent(content)
          }
          else if (content is NamingPageContentBase) {
            tabPanel.setContent(content)
          }
          else if (content is BeSimpleOptionsPageContent) {
            // Simple options pages are shown through the view the registry builds for their
            // automation view model, bound to the tabs lifetime.
            tabPanel.setContent(ViewRegistry.getInstance().getView(content.automation as ProtoViewModel, myTabsLifetime!!))
          }
          else {
            // Any other content type goes through the converter; a null component means the type
            // is not supported, so the error is logged and the tab stays empty.
            val component = RiderCodeStyleContentPageConverter.createComponent(content, tabPanel.lifetime)
            if (component != null) {
              tabPanel.setContent(component)
            } else {
              LOG.error("Unexpected page content $content")
            }
          }
        }
        LOG.trace { "Adding a tab $tabPanel (${it.key}, ${it.value}) to $this." }
        addTab(tabPanel)
      }

      // Also adds tabs from code style providers for the same language that have no settings page
      // of their own.
      val providers = Extensions.getExtensions(CodeStyleSettingsProvider.EXTENSION_POINT_NAME)
      for (provider in providers) {
        if (provider.language == defaultLanguage && !provider.hasSettingsPage()) {
          createTab(provider)
        }
      }

    } else if (application.isHeadlessEnvironment) {
      addTab(RiderCodeStyleMainPanelInitTabsClosure4(getCurrentSettings()))
    }
  }

  /**
   * Builds the banner holding the auto-detect button and its description label. A click first asks
   * for confirmation anchored to the label; on OK it fires the page's runAutodetection signal and
   * then cancels the current settings dialog through the host, on Cancel nothing happens.
   */
  private fun createAutoDetectPanel(content: CodeStylePageContent): JPanel {

    val label = JLabel(RiderSettingsBundle.message("RiderCodeStyleMainPanel.label.based.on.the.existing.code.of.the.entire.solution"))
    label.isOpaque = true
    label.foreground = UIUtil.getMenuItemDisabledForeground()

    val button = JButton(RiderSettingsBundle.message("RiderCodeStyleMainPanel.button.auto.detect.formatting.rules"))

    val wrapper = JPanel()
    wrapper.border = JBUI.Borders.empty()
    wrapper.layout = MigLayout("insets 3 5 10 5")
    wrapper.isOpaque = true
    wrapper.add(button)
    wrapper.add(label)
    wrapper.isVisible = true

    button.addActionListener {
      if (MessageDialogBuilder
        .okCancel(RiderSettingsBundle.message("RiderCodeStyleMainPanel.dialog.title.run.detection.in.background"),
                  RiderSettingsBundle.message("RiderCodeStyleMainPanel.dialog.message.run.detection"))
          .icon(Messages.getQuestionIcon())
          .ask(label)) {
        content.runAutodetection.fire()
        SettingsViewModelHost.currentInstance?.cancel()
      }
    }
    return wrapper
  }

  /**
   * With scheme support, replaces mySettings by the settings' custom data and refreshes the
   * transaction storage from it; then fires reset on every page known from myPages before the base
   * reset runs.
   */
  override fun resetImpl(settings: CodeStyleSettings) {
    if(OptionsUtilsHost.allowSchemeSupport) {
      mySettings.clear()
      mySettings.putAll(settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).data)
      mySchemeRefresher?.invoke()
    }

    val host = SettingsViewModelHost.currentInstance
    if (host != null) {
      myPages?.keys?.forEach { id ->
        host.requestPage(id) { optionsPageContentBase ->
          optionsPageContentBase.reset.fire()
        }
      }
    }

    super.resetImpl(settings)
  }

  /**
   * The custom data is replaced as a whole, so a key dropped from mySettings is dropped from the
   * settings too.
   */
  override fun apply(settings: CodeStyleSettings) {
    if(OptionsUtilsHost.allowSchemeSupport) {
      val params = settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).data
      params.clear()
      params.putAll(mySettings)
    }

    super.apply(settings)
  }

  override fun isModified(settings: CodeStyleSettings?): Boolean {
    if(settings != null && OptionsUtilsHost.allowSchemeSupport) {
      val params = settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).data
      // Keys held in either mySettings or params are checked, so a key present in only one of them
      // counts as a change.
      for (key in mySettings.keys union params.keys) {
        // Example: mySettings {a=1} and params {a=1, b=2} give null against 2 for b, so the result
        // is true without asking the base class.
        if (params[key] != mySettings[key]) {
          return true
        }
      }
    }

    return super.isModified(settings)
  }

  /**
   * Each call to the returned closure starts the next of the sequential lifetimes, ending the
   * subscriptions of the previous sync. The listener fires on every showing change, both shown and
   * hidden, so hiding the panel also ends the current storage subscription.
   */
  private fun SettingsViewModelHost.createSchemeRefresher(): () -> Unit {
    if (!OptionsUtilsHost.allowSchemeSupport)
      return { }

    val lt = SequentialLifetimes(lifetimeDef.lifetime)

    val syncTransactionStorage = { syncTransactionStorage(lt) }
    panel!!.addHierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) syncTransactionStorage() }
    return syncTransactionStorage
  }

  /**
   * While hidden, only ends the previous sync's lifetime. While shown, writes mySettings into the
   * storage: differing values are overwritten and keys missing from mySettings are removed.
   * Example: storage {a=1, b=2} and mySettings {a=3} set a to 3, remove b and mark the storage
   * modified.
   */
  private fun SettingsViewModelHost.syncTransactionStorage(lt: SequentialLifetimes) {
    if(!panel!!.isShowing) {
      lt.next()
      return
    }

    val newLifetime = lt.next()
    val dialog = currentDialog.valueOrNull
    val transactionStorage = dialog?.transactionStorage
    if (dialog != null && transactionStorage != null) {
      with(mySettings) {
        // Ends at the next transactionStorageChanged event, or at once when nothing had to be
        // written.
        val newLifetimeForSchemaReset = newLifetime.createNested()
        dialog.transactionStorageChanged.adviseOnce(newLifetimeForSchemaReset) {
          newLifetimeForSchemaReset.terminate()
        }

        var modified = false
        (transactionStorage.keys union keys).forEach { key ->
          val v = get(key)
          if (transactionStorage[key] != v) {
            modified = true
            if (v == null) {
              transactionStorage.remove(key)
            } else {
              transactionStorage[key] = v
            }
          }
        }

        if (!modified) {
          newLifetimeForSchemaReset.terminate()
        } else {
          // After a write, the protocol queue is pumped for up to 100 ms while the reset lifetime
          // is alive, waiting for the storage change to be confirmed; a timeout is only logged and
          // the sync goes on.
          val protocol = this@syncTransactionStorage.project.protocolOrFirstExistentForDefault
          val timeoutMs = 100L
          try {
            protocol.scheduler.asRdDispatcher.pumpProtocolQueue(timeoutMs) { newLifetimeForSchemaReset.lifetime.isAlive }
          }
          catch (e: TimeoutException) {
            LOG.info("Failed to terminate handshake lifetime for $timeoutMs ms")
          }
        }

        // Subscribed only after the push above, so the writes made here are not copied back; later
        // add, update and remove events update mySettings and then applySettingsToModel until the
        // next sync.
        transactionStorage.change.advise(newLifetime) {
          when (it) {
            is IViewableMap.Event.Add -> put(it.key, it.newValue)
            is IViewableMap.Event.Update -> put(it.key, it.newValue)
            is IViewableMap.Event.Remove -> remove(it.key)
          }

          applySettingsToModel()
        }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(RiderCodeStyleMainPanel::class.java)
  }
}
