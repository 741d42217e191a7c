// Stand-in for the host platform's ConfigurableWrapper: a settings page registered in the plug-in descriptor
// (applicationConfigurable / projectConfigurable), its page object created on first use.
package com.intellij.openapi.options.ex

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import javax.swing.JComponent

class ConfigurableWrapper(
  private val myId: String?,
  private val myDisplayName: String?,
  private val create: () -> Configurable
) : SearchableConfigurable {
  val configurable: Configurable by lazy(create)

  override fun getId(): String = myId ?: (configurable as? SearchableConfigurable)?.id ?: configurable.javaClass.name
  override fun getDisplayName(): String = myDisplayName ?: configurable.displayName
  override fun createComponent(): JComponent? = configurable.createComponent()
  override fun isModified(): Boolean = configurable.isModified
  override fun apply() = configurable.apply()
  override fun reset() = configurable.reset()
  override fun disposeUIResources() = configurable.disposeUIResources()

  companion object {
    /** The settings parts the extensions of [ep] make. */
    @JvmStatic
    fun <T : com.intellij.openapi.options.UnnamedConfigurable> createConfigurables(ep: com.intellij.openapi.extensions.ExtensionPointName<out com.intellij.openapi.options.ConfigurableEP<T>>): MutableList<T> =
      ep.extensionList.mapNotNullTo(ArrayList()) { it.createConfigurable() }

    /** Builds a page from a descriptor entry's attributes (instance or provider class, id, displayName); project pages get the project. */
    fun fromDescriptor(attributes: Map<String, String>, project: Project?, container: ComponentManagerImpl): ConfigurableWrapper {
      val className = attributes["instance"] ?: attributes.getValue("provider")
      return ConfigurableWrapper(attributes["id"], attributes["displayName"]) {
        val type = Class.forName(className, true, container.classLoader)
        val withProject = type.declaredConstructors.firstOrNull { it.parameterCount == 1 && project != null && it.parameterTypes[0].isInstance(project) }
        val created = withProject?.let { it.isAccessible = true; it.newInstance(project) } ?: container.instantiate(type)
        if (created is com.intellij.openapi.options.ConfigurableProvider) created.createConfigurable()!! else created as Configurable
      }
    }
  }
}
