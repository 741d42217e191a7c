package com.jetbrains.rider.run.devices

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

/**
 * A device a project can run on: its name and its id (e.g. a device's UDID).
 */
open class Device(val name: String, val id: String)

/**
 * What the device chooser shows: no device, or a connected device.
 */
sealed class ActiveDeviceView {
  object None : ActiveDeviceView()
}

class ConnectedDeviceView(val device: Device) : ActiveDeviceView()

/**
 * Why the chosen run target cannot run, as a message for the user.
 */
class ConfigurationProblem(val message: String)

/**
 * The device chooser's entry when there is no device, disabled, with a text and an icon.
 */
class NoDeviceAction(text: String, icon: Icon?) : AnAction(text, null, icon) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = false
  }

  override fun actionPerformed(e: AnActionEvent) = Unit
}

/**
 * The devices of a project and the one chosen to run on. Sources (a session handler, a simulator list) are
 * added for a lifetime; a refresh reads them all again, off the calling thread; the active device stays
 * chosen while a source still lists it (by id), else none is.
 */
@Service(Service.Level.PROJECT)
class ActiveDeviceManager(private val project: Project) {
  private val sources = CopyOnWriteArrayList<() -> List<Device>>()
  private val refreshLock = Any()

  val devices: IProperty<List<Device>> = Property(emptyList())
  val activeDeviceView: IProperty<ActiveDeviceView> = Property(ActiveDeviceView.None)

  fun addDeviceSource(lifetime: Lifetime, source: () -> List<Device>) {
    sources.add(source)
    lifetime.onTermination { sources.remove(source) }
  }

  fun setActiveDevice(device: Device?) {
    synchronized(activeDeviceView) {
      activeDeviceView.set(if (device == null) ActiveDeviceView.None else ConnectedDeviceView(device))
    }
  }

  fun startRefreshingDevices() {
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread { refreshDevices() }
  }

  private fun refreshDevices() {
    synchronized(refreshLock) {
      if (project.isDisposed) return
      val listed = sources.flatMap { it() }
      devices.set(listed)
      synchronized(activeDeviceView) {
        val active = (activeDeviceView.value as? ConnectedDeviceView)?.device
        if (active != null) setActiveDevice(listed.firstOrNull { it.id == active.id })
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ActiveDeviceManager = project.getService(ActiveDeviceManager::class.java)
  }
}
