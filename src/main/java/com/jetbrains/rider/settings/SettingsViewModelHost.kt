/*
 * Runs one settings dialog session for each of two kinds, the regular options dialog or the
 * keyword search dialog, over the protocol's settings view model. Construction publishes a fresh
 * OptionsDialog, stores the host in its companion slot and creates a nested lifetime; ending that
 * lifetime clears the slot and marks the dialog closed. Page contents arrive asynchronously
 * through handlers tied to that lifetime. ok, cancel and a matched saveTo fire the dialog's signal
 * and then end the session.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rider.model.LoadedPage
import com.jetbrains.rider.model.OptionsDialog
import com.jetbrains.rider.model.OptionsPageContentBase
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.SettingsViewModel
import com.jetbrains.rider.model.settingsViewModel
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.protocol.protocolManager

class SettingsViewModelHost(val project: Project, private val isSearch: Boolean) {
  companion object {
    val logger: Logger = Logger.getInstance(SettingsViewModelHost::class.java)

    private var instance: SettingsViewModelHost? = null
    private var searchInstance: SettingsViewModelHost? = null

    val currentInstance: SettingsViewModelHost?
      get() = instance

    /**
     * Should be called in UI thread
     */
    fun getOrCreate(project: Project): SettingsViewModelHost {
      // Returns the live regular host if one exists; otherwise the constructor builds a new one
      // and registers it in the slot.
      application.assertIsDispatchThread()
      if (instance != null)
        return instance!!
      return SettingsViewModelHost(project, false)
    }

    /**
     * Should be called in UI thread
     */
    fun getOrCreateForSearch(project: Project): SettingsViewModelHost {
      application.assertIsDispatchThread()
      if (searchInstance != null)
        return searchInstance!!
      return SettingsViewModelHost(project, true)
    }
  }

  private val saveActionListeners: MutableList<SaveToLayerListener> = ContainerUtil.createLockFreeCopyOnWriteList()

  val lifetimeDef: LifetimeDefinition
  val settingsViewModel: SettingsViewModel
  val layer: SettingsLayer?

  init {
    // Only one host of each kind may exist at a time; the slot is cleared only when the previous
    // lifetime terminates.
    if(isSearch) assert(searchInstance == null)
    else assert(instance == null)

    // The default project has no project lifetime of its own, so the session hangs off the
    // application lifetime.
    val projectLifetime = if (project.isDefault) application.lifetime else project.lifetime
    lifetimeDef = projectLifetime.createNested()
    // If any step fails, the lifetime is terminated before rethrowing, so a half-built host never
    // stays registered or open.
    try {
      lifetimeDef.lifetime.onTermination {
        if (isSearch)
          searchInstance = null
        else
          instance = null
      }

      // Search dialogs and the default project both use the application's first protocol host
      // instead of the project's protocol.
      val protocol = if(isSearch || project.isDefault) application.protocolManager.protocolHosts.first().protocol
      else project.protocol
      settingsViewModel = protocol.settingsViewModel
      // A search session has no layer, and its dialog is created with a null layer.
      layer = if(isSearch) null else OptionsUtilsHost.layer
      currentDialog.set(
        OptionsDialog(layer))

      if(isSearch) searchInstance = this
      else instance = this
    } catch (th: Throwable) {
      lifetimeDef.terminate()
      throw th
    }
  }

  fun requestPage(id: String, handler: Function1<OptionsPageContentBase, Unit>) {
    val from = { pageInfo: OptionsPageInfo ->
      handler(pageInfo.content)
    }
    return requestFullPage(id, from)
  }

  fun requestFullPage(id: String, handler: Function1<OptionsPageInfo, Unit>) {
    // Each request gets its own nested lifetime, so its handler is dropped when the dialog session
    // ends.
    val lifetime = currentDialogLifetime.createNested().lifetime
    val dialog = currentDialog.valueOrNull
    // With no dialog published, the request is silently ignored and the handler never runs.
    if (dialog != null) {
      settingsViewModel.protocolOrThrow.scheduler.invokeOrQueue({
                                                                  // Lets the protocol be pumped while a modal dialog
                                                                  // is showing, so the queued action can run.
                                                                  IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
                                                                  // The first request for an id creates the page
                                                                  // entry; later requests reuse it and add another
                                                                  // handler.
                                                                  val loadedPage = dialog.loadedPages.getOrPut(PageId(id), { LoadedPage() })
                                                                  loadedPage.body.adviseNotNull(lifetime, { info -> handler(info) })
                                                                } )
    }
  }

  val currentDialog: IOptProperty<OptionsDialog>
    get() = if(isSearch) settingsViewModel.keywordsDialog else settingsViewModel.optionsDialog
  val currentDialogLifetime: Lifetime
    get() = lifetimeDef.lifetime

  fun ok() {
    // Listeners receive null as the slot here, and they run before the save signal is sent.
    notifySaveListeners(null)
    currentDialog.valueOrThrow.save.fire()
    lifetimeDef.terminate()
  }

  fun cancel() {
    currentDialog.valueOrThrow.cancel.fire()
    lifetimeDef.terminate()
  }

  fun reload(pageId: String) {
    currentDialog.valueOrThrow.reload.fire(pageId)
  }

  /**
   * A host with a layer ignores layerName and acts as ok. Otherwise, for layers named "A" and "B",
   * saveTo("B") fires saveTo with B and closes the session, while an unknown name does nothing and
   * leaves the dialog open.
   */
  fun saveTo(layerName: String) {
    if (layer != null) {
      ok()
      return
    }

    val dialog = currentDialog.valueOrThrow
    var layer: SettingsLayer? = null
    dialog.settingsLayerCollection.valueOrNull?.let {
      it.layers?.let {
        for(l in it) {
          if(l.displayName == layerName) {
            layer = l
            break
          }
        }
      }
    }

    if (layer != null)
    {
      notifySaveListeners(layer!!.displayName)
      dialog.saveTo.fire(layer!!)
      lifetimeDef.terminate()
    }
  }

  fun addSaveToLayerListener(lifetime: Lifetime, listener: SaveToLayerListener) {
    saveActionListeners.add(listener)
    // The listener is removed as soon as either this session or the caller's lifetime ends.
    val intersection = lifetimeDef.lifetime.intersect(lifetime)
    intersection.onTermination { saveActionListeners.remove(listener) }
  }

  private fun notifySaveListeners(layerSlot: String?) {
    // Iterates over a snapshot, and each listener's exception is logged so the remaining listeners
    // still run.
    for (listener in saveActionListeners.toTypedArray()) {
      runCatching { listener.onSave(layerSlot) }.getOrLogException(logger)
    }
  }

  fun isDialogOpen(): Boolean {
    // Stays true until ok, cancel, a matched saveTo or the end of the owning project or
    // application lifetime.
    return lifetimeDef.isAlive
  }
}
