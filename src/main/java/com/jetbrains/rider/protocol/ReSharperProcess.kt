package com.jetbrains.rider.protocol

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ArchivedCompilationContextUtil
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.utils.XMLStreamHelpers.attribute
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.SortedSet
import javax.xml.stream.XMLOutputFactory
import kotlin.io.path.absolutePathString
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.walk

/**
 * Process wrapper whose constructor arguments mostly pass straight to the base class, while
 * application and allExtraEnvVars back the overridden properties below.
 */
class ReSharperProcess(
  private val application: Application,
  lifetime: Lifetime,
  serverPort: Int,
  killedEbs: Long?,
  isLightweight: Boolean,
  private val allExtraEnvVars: Map<String, String>
) : ReSharperProcessBase(lifetime, serverPort, isLightweight, killedEbs) {
  companion object {
    private val logger: Logger = Logger.getInstance(ReSharperProcess::class.java)

    /**
     * This is computed on first access and cached for the JVM's lifetime, so plugins enabled or
     * installed afterwards are not picked up until restart.
     */
    val additionalInfo by lazy {
      val nugetPackages = mutableListOf<Path>()
      val dirsAdHoc = mutableListOf<Pair<IdeaPluginDescriptor, Path>>()
      val dirsAdHocV2 = mutableListOf<Pair<IdeaPluginDescriptor, Path>>()
      val debuggerDirs = mutableListOf<Pair<IdeaPluginDescriptor, Path>>()
      val dirsExpanded = mutableListOf<Path>()
      val projectTemplateDirs = mutableListOf<Path>()
      val extraFlags = mutableListOf<String>()

      val nonDynamicEnvVars = mutableMapOf<String, String>()
      nonDynamicEnvVars.putAll(RiderBackendEnvProvider.getNonDynamicEnvironment())

      // The main backend dir is registered first so that a plugin's DotFiles folder equal to it
      // can be recognised and skipped below.
      val mainBackendDir = RiderEnvironment.riderBackendDirectory.toPath()
      dirsExpanded.add(mainBackendDir)
      logger.info("* adding directory with expanded DLLs for the main backend dir: ${mainBackendDir}.")

      for (p in PluginManager.getPlugins()) {
        logger.info("Start analyzing IntelliJ Plugin: " + p.pluginId.idString + " (\"" + p.pluginPath + "\")")
        // This check runs before the disabled-plugin skip, so it does its own isDisabled test.
        if (p.pluginId.idString == "com.jetbrains.rider-cpp" && !PluginManagerCore.isDisabled(p.pluginId)) {
          extraFlags.add("--enablecpp")
        }

        if (p.pluginId.idString == "com.intellij.ml.llm" && !PluginManagerCore.isDisabled(p.pluginId)) {
          nonDynamicEnvVars["AIAssistantPlugin"] = "true"
        }
        // When running from a dev build or from compiled classes, remap the plugin path to pick up the backend assemblies from the build output
        val pluginDir =
          if (p.pluginPath.extension == "jar")
            // A plugin packaged as a jar sits in a lib folder, so two parents up gives the plugin
            // root, e.g. ".../plugins/foo/lib/foo.jar" becomes ".../plugins/foo".
            p.pluginPath.parent.parent
          else if (ArchivedCompilationContextUtil.getArchivedCompiledClassesLocation() != null && AppMode.isRunningFromDevBuild()) {
            // Load backend parts from <home>/../../../out/rider/plugins-backend-parts/intellij.rider.plugins.<plugin-name>/ if it exists
            PathManager.getHomePath()
              .let { Paths.get(it, "..", "..", "..", "out", "rider", "plugins-backend-parts", "intellij.rider.plugins.${p.pluginPath.name}") }
              .takeIf { it.isDirectory() }
            ?: p.pluginPath
          }
          else if (ArchivedCompilationContextUtil.getArchivedCompiledClassesLocation() != null) {
            // For archived compiled classes outside a dev build, the folder is looked up under the
            // home path without the "intellij.rider.plugins." prefix, and it falls back to the
            // plugin path when it is missing.
            PathManager.getHomePath()
              .let { Paths.get(it, "out", "rider", "plugins-backend-parts", p.pluginPath.name) }
              .takeIf { it.isDirectory() }
            ?: p.pluginPath
          }
          else if (AppMode.isRunningFromDevBuild()) {
            // Load dotnet plugins from <RiderSdk>/../out/rider/classes/production/intellij.rider.plugins.<plugin-name>/ if it exists
            PathManager.getHomePath()
              .let { Paths.get(it, "..", "..", "..", "out", "rider", "classes", "production", "intellij.rider.plugins.${p.pluginPath.name}") }
              .takeIf { it.isDirectory() }
            ?: p.pluginPath
          }
          else {
            p.pluginPath
          }
        logger.info("Idea Plugin: " + p.pluginId.idString + " (" + pluginDir + ")")
        // Disabled plugins are still logged with their remapped directory, but they contribute no
        // folders, packages or templates.
        if (PluginManagerCore.isDisabled(p.pluginId)) {
          logger.info("- ${p.pluginId.idString} is disabled, skipping")
          continue
        }

        // These folders are looked up directly under the plugin directory
        pluginDir.resolve("dotnet")
          .takeIf { it.isDirectory() }
          ?.let {
            logger.info("* adding directory with ad-hoc DLLs for a simplified Rider.Backend plugin: ${it}.")
            dirsAdHoc.add(p to it)

          }

        // net-v2 folders go into a separate list because the descriptor marks their assemblies
        // differently from the dotnet folders.
        pluginDir.resolve("net-v2")
          .takeIf { it.isDirectory() }
          ?.let {
            logger.info("* adding directory with ad-hoc DLLs for a simplified Rider.Backend plugin version 2: $it.")
            dirsAdHocV2.add(p to it)
          }

        pluginDir.resolve("dotnetDebuggerWorker")
          .takeIf { it.isDirectory() }
          ?.let {
            logger.info("* adding directory with DLLs for a debugger plugin: $it.")
            debuggerDirs.add(p to it)
          }

        pluginDir.resolve("DotFiles")
          .takeIf { it.isDirectory() }
          ?.let {
            // This uses plain Path equality, so the folder is skipped only when its path matches
            // mainBackendDir exactly.
            if (it == mainBackendDir) {
              logger.info("* skipping directory with expanded DLLs for a set of full Rider.Backend plugins (reason: duplicates the main backend dir): $it.")
            } else {
              logger.info("* adding directory with expanded DLLs for a set of full Rider.Backend plugins: $it.")
              dirsExpanded.add(it)
            }
          }

        pluginDir.resolve("projectTemplates")
          .takeIf { it.isDirectory() }
          ?.let {
            logger.info("* adding project templates directory: $it")
            projectTemplateDirs.add(it)
          }

        // The glob matches only entries directly in pluginDir, not nested ones, and the call needs
        // pluginDir to be a listable directory.
        pluginDir.listDirectoryEntries("*.nupkg").forEach {
          logger.info("* adding a nupkg file for a Rider.Backend plugin: $it")
          nugetPackages.add(it)
        }
      }

      // Also pick up the rider-cpp project templates from <home>/rider/plugins/cpp/resources/projectTemplates
      if (ArchivedCompilationContextUtil.getArchivedCompiledClassesLocation() != null) {
        PathManager.getHomePath()
          .let { Paths.get(it, "rider", "plugins", "cpp", "resources", "projectTemplates") }
          .let { projectTemplateDirs.add(it) }
      }

      // The mutable lists are handed over directly and exposed only as read-only List and Map
      // views.
      AdditionalInfo(
       nugetPackages, dirsAdHoc, dirsAdHocV2, debuggerDirs, dirsExpanded, projectTemplateDirs, extraFlags,
        nonDynamicEnvVars)
    }

    /**
     * Takes the id up to its last dot, e.g. "a.b.c" gives "a.b". An id with no dot falls back to
     * the vendor, and with no vendor it throws IllegalStateException, which aborts the whole
     * descriptor.
     */
    private fun companyNameOf(plugin: IdeaPluginDescriptor): String {
      val i = plugin.pluginId.idString.lastIndexOf('.')
      if (i == -1)
        return plugin.vendor ?: error("Company name not found")

      return plugin.pluginId.idString.substring(0, i)
    }

    /**
     * Takes the id after its last dot, e.g. "a.b.c" gives "c"; an id with no dot is returned
     * whole.
     */
    private fun subplatformNameOf(plugin: IdeaPluginDescriptor): String {
      val i = plugin.pluginId.idString.lastIndexOf('.')
      if (i == -1)
        return plugin.pluginId.idString

      return plugin.pluginId.idString.substring(i + 1, plugin.pluginId.idString.length)
    }

    /**
     * Writes File, Folder, v1 AdHocMetadata and v2 AdHocMetadata elements in that fixed order.
     * Each group is sorted so the same plugin set yields the same text.
     */
    fun getDotNetPluginsXmlDescriptor(info: AdditionalInfo): String {
      // Accepts one to four dot-separated numbers, then an optional "-" prerelease tag and an
      // optional "+" build part. For example "1.2.3" and "1.0-beta" match, while "abc" does not.
      val regex = Regex("^(\\d+(\\s*\\.\\s*\\d+){0,3})(-(([-a-zA-Z0-9])([-a-zA-Z0-9\\\\.](?<!\\.{2}))*(?<!\\.)))?(\\+(?<Build>[0-9a-z\\-\\\\.]*))?\$", RegexOption.IGNORE_CASE)
      val stringWriter = StringWriter()
      val xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter)
      try {
        xmlWriter.writeStartElement("Packages")

        for (nuPkg in info.nugetPackages.sorted()) {
          xmlWriter.writeStartElement("File")
          xmlWriter.attribute("Path", nuPkg.toString())
          xmlWriter.writeEndElement()
        }

        for (dir in info.dirsExpanded.sorted()) {
          xmlWriter.writeStartElement("Folder")
          xmlWriter.attribute("Path", dir.toString())
          xmlWriter.writeEndElement()
        }

        for ((plugin, dir) in info.dirsAdHoc.sortedWith(ReSharperProcessCompanionGetDotNetPluginsXmlDescriptorLambdaInlinedSortedByClosure0x0x1())) {
          // Fall back to a high version if the plugin version is not in the expected format
          val version = if (regex.matches(plugin.version)) plugin.version else "999.999.999"

          // The walk is recursive and drops only .pdb files, so non-DLL files such as configs are
          // still listed, just without AssemblyName.
          val dllNames = dir
            .walk()
            .filter{ it.isRegularFile() && !it.extension.equals("pdb", ignoreCase = true) }
            .toList()
          val pluginName = plugin.pluginId.idString
          // A folder with no files produces no AdHocMetadata element instead of an empty one.
          if (dllNames.isEmpty()) {
            logger.warn("Backend/ReSharper dotnet part of plugin $pluginName was skipped since plugin folder does not contain any dlls: ${dir}")
            continue
          }

          // BuiltOn is the newest modification time among the listed files. ISO_INSTANT prints it
          // in UTC with a trailing Z whatever the system zone.
          val builtOn = dllNames
            .map { Files.getLastModifiedTime(it).toInstant() }
            .maxOrNull()
            ?.let { ZonedDateTime.ofInstant(it, ZoneId.systemDefault()).format(DateTimeFormatter.ISO_INSTANT) }
            ?: continue

          xmlWriter.writeStartElement("AdHocMetadata")
          xmlWriter.attribute("BaseDir", dir.absolutePathString())
          xmlWriter.attribute("Version", version)
          xmlWriter.attribute("BuiltOn", builtOn)
          xmlWriter.attribute("CompanyNameHuman", companyNameOf(plugin))
          xmlWriter.attribute("SubplatformName", subplatformNameOf(plugin))

          for (dllName in dllNames.sorted()) {
            xmlWriter.writeStartElement("PackageFile")
            val relativePath = dllName.relativeTo(dir)
            xmlWriter.attribute("RelativePath", relativePath.toString())
            // In v1 a file is treated as an assembly purely by its .dll extension, at any depth.
            if (dllName.name.endsWith(".dll", ignoreCase = true)) {
                xmlWriter.attribute("AssemblyName", "*")
            }
            xmlWriter.writeEndElement()
          }

          xmlWriter.writeEndElement()
        }

        for ((plugin, dir) in info.dirsAdHocV2.sortedWith(ReSharperProcessCompanionGetDotNetPluginsXmlDescriptorLambdaInlinedSortedByClosure0x0x2())) {
          // Fall back to a high version if the plugin version is not in the expected format
          val version = if (regex.matches(plugin.version)) plugin.version else "999.999.999"

          // In v2 only top-level DLLs and the runtime-specific assemblies found under "runtimes"
          // get AssemblyName. Nested files and .pdb files are listed as plain package files.
          val managedAssemblies = mutableSetOf<Path>()
          val dllNames = dir.walk()
            .filter { it.isRegularFile() }
            .toList()

          val pluginId = plugin.pluginId.idString
          if (dllNames.isEmpty()) {
            logger.warn("Backend/ReSharper net-v2 part of plugin $pluginId was skipped since plugin folder does not contain any dlls: $dir")
            continue
          }

          // Unlike walk, listDirectoryEntries here sees only files directly in dir.
          dir.listDirectoryEntries()
            .filter { it.isRegularFile() && it.extension.equals("dll", ignoreCase = true) }
            .let { managedAssemblies.addAll(it) }

          dir.resolve("runtimes")
            .takeIf { it.isDirectory() }
            ?.let { RuntimeSpecificAssemblyResolver.enumerateRuntimeSpecificAssemblies(it) }
            ?.let { managedAssemblies.addAll(it) }

          val builtOn = dllNames
            .map { Files.getLastModifiedTime(it).toInstant() }
            .maxOrNull()
            ?.let { ZonedDateTime.ofInstant(it, ZoneId.systemDefault()).format(DateTimeFormatter.ISO_INSTANT) }
            ?: continue

          xmlWriter.writeStartElement("AdHocMetadata")
          xmlWriter.attribute("BaseDir", dir.absolutePathString())
          xmlWriter.attribute("Version", version)
          xmlWriter.attribute("BuiltOn", builtOn)
          xmlWriter.attribute("CompanyNameHuman", companyNameOf(plugin))
          xmlWriter.attribute("SubplatformName", subplatformNameOf(plugin))

          for (dllName in dllNames.sorted()) {
            xmlWriter.writeStartElement("PackageFile")
            val relativePath = dllName.relativeTo(dir)
            xmlWriter.attribute("RelativePath", relativePath.toString())
            // This matches by Path equality, which works because the walked paths and the
            // top-level entries are both resolved from the same dir.
            if (managedAssemblies.contains(dllName)) {
              xmlWriter.attribute("AssemblyName", "*")
            }
            xmlWriter.writeEndElement()
          }

          xmlWriter.writeEndElement()
        }

        xmlWriter.writeEndElement() // Packages
      } finally {
        // The finally block closes the XML writer even when a name lookup throws. The exception
        // still propagates and no descriptor is returned.
        xmlWriter.close()
      }

      if (logger.isTraceEnabled)
        logger.trace("Additional packages: $stringWriter")

      return stringWriter.toString()
    }

    /**
     * Covers the main backend dir, the v1 dotnet folders and the expanded folders, but not the
     * net-v2 or debugger folders. The comparator-based set removes duplicates, so the main backend
     * dir, which also appears in dirsExpanded, is listed once.
     */
    private fun allBinDirectories(info: AdditionalInfo): SortedSet<File> {
      return (listOf(RiderEnvironment.riderBackendDirectory) +
              info.dirsAdHoc.map { it.second.toFile() } +
              info.dirsExpanded.map(Path::toFile))
        .toSortedSet(FileUtil::compareFiles)
    }

    /**
     * For example, folders A and B become "A;B", in FileUtil.compareFiles order.
     */
    fun getAllDotNetBinDirectoriesAsSortedString(info: AdditionalInfo) = allBinDirectories(info).joinToString(";")

    data class AdditionalInfo(
      val nugetPackages: List<Path>,
      val dirsAdHoc: List<Pair<IdeaPluginDescriptor, Path>>,
      val dirsAdHocV2: List<Pair<IdeaPluginDescriptor, Path>>,
      val debuggerDirs: List<Pair<IdeaPluginDescriptor, Path>>,
      val dirsExpanded: List<Path>,
      val projectTemplateDirs: List<Path>,
      val extraFlags: List<String>,
      val nonDynamicEnvVars: Map<String, String>
    ) {

      // This ignores dirsAdHocV2, debuggerDirs, extraFlags and the environment entries. Instances
      // built by additionalInfo always contain the main backend dir in dirsExpanded, so for them
      // this is false.
      val isEmpty: Boolean
        get() = nugetPackages.isEmpty() &&
                dirsAdHoc.isEmpty() &&
                dirsExpanded.isEmpty() &&
                projectTemplateDirs.isEmpty()

      // The dynamic part is fetched on every read, and on a key clash the dynamic value wins
      // because the right operand of map plus overrides the left.
      val extraEnvVars : Map<String, String>
        get() {
          val dynamicEnvironment = RiderBackendEnvProvider.getDynamicEnvironment()
          return nonDynamicEnvVars + dynamicEnvironment
        }
    }
  }

  init {
    // Runs after the constructor properties are set, so overrides that read application or
    // allExtraEnvVars see assigned values.
    start()
  }

  /**
   * This is a getter, so each read rebuilds the XML and walks the plugin folders again.
   */
  override val dotNetPluginsXmlDescriptor: String
    get() = if (additionalInfo.isEmpty) "" else getDotNetPluginsXmlDescriptor(additionalInfo)

  override val isInternal: Boolean
    get() = application.isInternal

  override val isUnitTesting: Boolean
    get() = application.isUnitTestMode

  override val dotNetPluginsExtraDirs: String
    get() = if (additionalInfo.isEmpty) "" else getAllDotNetBinDirectoriesAsSortedString(additionalInfo)

  override val extraFlags: List<String>
    get() = additionalInfo.extraFlags

  /**
   * Returns the map passed to the constructor, not AdditionalInfo.extraEnvVars.
   */
  override val extraEnvVars: Map<String, String>
    get() = allExtraEnvVars

}
