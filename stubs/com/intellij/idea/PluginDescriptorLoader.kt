// Stand-in for the host platform's plug-in loading: reads a plug-in descriptor (META-INF/plugin.xml) and
// registers what it names on the application; project-level parts are kept for each project opened.
package com.intellij.idea

import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import java.net.URI
import java.nio.file.Path
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

class PluginDescriptorLoader(private val app: ComponentManagerImpl) {
  var pluginId: String = ""
    private set
  private val projectServices = ArrayList<Pair<String, String>>()
  private val clientAppServices = ArrayList<Pair<String, String>>()
  private val clientProjectServices = ArrayList<Pair<String, String>>()
  private val projectListeners = ArrayList<Pair<String, String>>()
  /** Implementation classes of the descriptor's <project-components>: created when a project opens. */
  val projectComponents = ArrayList<String>()
  /** Action and group elements of the descriptor's <actions> sections. */
  val actions = ArrayList<Element>()
  /** Application services marked preload="true": created once the load listeners have run. */
  val preloadServices = ArrayList<String>()
  /** Project services marked preload="true": created when a project opens, with its components. */
  val preloadProjectServices = ArrayList<String>()

  fun load(descriptor: URL) {
    current = this
    // Only the top-level elements of this one descriptor are read here. Files pulled in by
    // xi:include and the config files named by <depends> elements are not followed. The platform's
    // loader merges both into the plug-in's descriptor.
    val root = descriptor.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    pluginId = root.children("id").firstOrNull()?.textContent?.trim() ?: root.children("name").firstOrNull()?.textContent?.trim() ?: ""
    PluginManagerCore.addPlugin(LoadedPlugin(
      PluginId.getId(pluginId),
      root.children("name").firstOrNull()?.textContent?.trim() ?: pluginId,
      root.children("version").firstOrNull()?.textContent?.trim() ?: "",
      root.children("vendor").firstOrNull()?.textContent?.trim(),
      pluginRoot(descriptor),
      app.classLoader))
    val area = ExtensionsAreaImpl.of(app)
    for (points in root.children("extensionPoints")) {
      for (point in points.children("extensionPoint")) {
        val name = point.attr("qualifiedName") ?: "$pluginId.${point.attr("name")}"
        area.registerPoint(ExtensionsAreaImpl.Point(name, point.attr("interface"), point.attr("beanClass")))
      }
    }
    for (extensions in root.children("extensions")) {
      val ns = extensions.attr("defaultExtensionNs") ?: extensions.attr("xmlns") ?: "com.intellij"
      for (extension in extensions.children()) {
        val attributes = extension.attributeMap()
        when ("$ns.${extension.tagName}") {
          "com.intellij.applicationService" ->
            if ("client" in attributes) clientAppServices.add(service(attributes) to attributes.getValue("serviceImplementation"))
            else {
              app.registerService(service(attributes), attributes.getValue("serviceImplementation"))
              // Only the value "true" counts as preloading in this stub, here and for project
              // services below. The platform also accepts other preload modes, such as "await" and
              // "notHeadless", and those are ignored here.
              if (attributes["preload"] == "true") preloadServices.add(service(attributes))
            }
          "com.intellij.projectService" -> {
            (if ("client" in attributes) clientProjectServices else projectServices).add(service(attributes) to attributes.getValue("serviceImplementation"))
            if (attributes["preload"] == "true" && "client" !in attributes) preloadProjectServices.add(service(attributes))
          }
          else -> area.registerExtension("$ns.${extension.tagName}", ExtensionsAreaImpl.Entry(attributes, extension.textContent?.trim()))
        }
      }
    }
    for (listeners in root.children("applicationListeners")) {
      for (listener in listeners.children("listener")) register(app, listener.attr("topic")!!, listener.attr("class")!!)
    }
    for (listeners in root.children("projectListeners")) {
      for (listener in listeners.children("listener")) projectListeners.add(listener.attr("topic")!! to listener.attr("class")!!)
    }
    for (section in root.children("actions")) actions.addAll(section.children())
    for (section in root.children("project-components")) {
      for (component in section.children("component")) component.children("implementation-class").firstOrNull()?.textContent?.trim()?.let(projectComponents::add)
    }
  }

  /** Registers the descriptor's project services and listeners on a new project. */
  fun registerProjectParts(project: ComponentManagerImpl) {
    project.registerService(ClientProjectSessionsManager::class.java.name, ClientProjectSessionsManager::class.java.name)
    project.registerService(com.intellij.platform.backend.workspace.WorkspaceModel::class.java.name, com.intellij.workspaceModel.ide.impl.WorkspaceModelImpl::class.java.name)
    for ((service, implementation) in projectServices) project.registerService(service, implementation)
    for ((topic, listener) in projectListeners) register(project, topic, listener)
  }

  /** Creates the descriptor's project components for a project that opened (each with the project as its argument). */
  fun createProjectComponents(project: ComponentManagerImpl): List<Any> =
    projectComponents.map { project.instantiate(Class.forName(it, true, project.classLoader)) as Any } +
    preloadProjectServices.map { project.getService(Class.forName(it, true, project.classLoader)) as Any }

  /** Registers the descriptor's client services (the `client` attribute) on a new client session. */
  fun registerClientParts(session: ComponentManagerImpl, project: Boolean) {
    for ((service, implementation) in if (project) clientProjectServices else clientAppServices) session.registerService(service, implementation)
  }

  private fun register(container: ComponentManagerImpl, topic: String, listener: String) {
    container.messageBus.registerListener(topic) { container.instantiate(Class.forName(listener, true, container.classLoader)) }
  }

  /** The folder or jar the descriptor was read from (the root above META-INF). */
  private fun pluginRoot(descriptor: URL): Path = when (descriptor.protocol) {
    "jar" -> Path.of(URI(descriptor.path.substringBefore("!/")))
    "file" -> Path.of(descriptor.toURI()).parent.parent
    else -> Path.of("")
  }

  private class LoadedPlugin(
    private val id: PluginId,
    private val name: String,
    private val version: String,
    private val vendor: String?,
    private val path: Path,
    private val loader: ClassLoader
  ) : IdeaPluginDescriptor {
    override fun getPluginId() = id
    override fun getPluginPath() = path
    override fun getName() = name
    override fun getVersion() = version
    override fun getVendor() = vendor
    override fun getPluginClassLoader() = loader
  }

  companion object {
    /** The loader of the descriptor this host runs. */
    @Volatile var current: PluginDescriptorLoader? = null
      private set
  }

  private fun service(attributes: Map<String, String>) = attributes["serviceInterface"] ?: attributes.getValue("serviceImplementation")

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { hasAttribute(name) }

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
