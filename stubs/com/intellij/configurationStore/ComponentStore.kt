// Stand-in for the host platform's component store: an application service that is a PersistentStateComponent
// with @State is loaded from its storage file (config folder, options/<file>) when created, and written back
// when the application saves (saveAll) or closes.
package com.intellij.configurationStore

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.XmlSerializer
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

object ComponentStore {
  private val LOG = Logger.getInstance(ComponentStore::class.java)
  private val components = CopyOnWriteArrayList<PersistentStateComponent<*>>()

  fun storageFile(fileName: String): Path = PathManager.getConfigDir().resolve("options").resolve(fileName)

  private fun stateOf(component: Any): Pair<String, String>? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    val file = state.storages.firstOrNull()?.value?.takeIf { it.isNotEmpty() } ?: return null
    return state.name to file
  }

  /** Loads a new service's state, when [container] is the application and the service is a @State component. */
  @Suppress("UNCHECKED_CAST")
  fun initComponent(container: Any, component: Any) {
    if (container !is Application || component !is PersistentStateComponent<*>) return
    val (name, file) = stateOf(component) ?: return
    components += component
    component as PersistentStateComponent<Any>
    val element = readFile(storageFile(file))?.let(::components)?.firstOrNull { it.getAttributeValue("name") == name }
    val current = component.state
    if (element == null || current == null) {
      component.noStateLoaded()
    }
    else {
      val fresh = current.javaClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
      XmlSerializer.deserializeInto(fresh, element)
      component.loadState(fresh)
    }
    component.initializeComponent()
  }

  /** Writes the state of every loaded component into its storage file, leaving the file's other components as they are. */
  fun saveAll() {
    for (component in components) {
      val (name, file) = stateOf(component) ?: continue
      val state = component.state ?: continue
      val path = storageFile(file)
      val root = readFile(path) ?: Element("application")
      components(root).filter { it.getAttributeValue("name") == name }.forEach { root.removeContent(it) }
      val element = Element("component").setAttribute("name", name)
      XmlSerializer.serializeInto(state, element)
      root.addContent(element)
      Files.createDirectories(path.parent)
      Files.newOutputStream(path).use { XMLOutputter(Format.getPrettyFormat()).output(Document(root), it) }
    }
  }

  private fun components(root: Element): List<Element> = root.getChildren("component").filterIsInstance<Element>()

  /** Forgets the loaded components (the application closed). */
  fun clear() = components.clear()

  private fun readFile(path: Path): Element? =
    if (!Files.isRegularFile(path)) null
    else try {
      SAXBuilder().build(path.toFile()).rootElement.detach() as Element
    }
    catch (e: Exception) {
      LOG.warn("Cannot read $path: $e")
      null
    }
}
