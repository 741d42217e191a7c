package com.jetbrains.rider.protocol

import com.intellij.BundleBase
import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.actions.ReportFeedbackService
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.internal.statistic.eventLog.EventLogConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.JetBrainsPermanentInstallationID
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.util.MathUtil
import com.intellij.util.SystemProperties
import com.intellij.util.io.createDirectories
import com.intellij.util.io.createParentDirectories
import com.intellij.util.xml.dom.XmlElement
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcessesBlocking
import com.jetbrains.rider.cpp.DisableCppAction
import com.jetbrains.rider.diagnostics.ProfilerArgs
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilingProcesses
import com.jetbrains.rider.inTests.applicationIsPerforatorTestMode
import com.jetbrains.rider.inTests.applicationIsPlayBackTestMode
import kotlin.concurrent.thread
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.absolutePathString
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.walk
import kotlin.io.path.writeText
import kotlin.jvm.optionals.getOrNull
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import org.w3c.dom.Node
import org.xml.sax.SAXParseException
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.text.MessageFormat
import java.time.Clock
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

abstract class ReSharperProcessBase(
  val lifetime: Lifetime,
  private val serverPort: Int,
  private val isLightweight: Boolean,
  private val killedEbs: Long? = null,
) {

  /**
   * Assigned only near the end of a successful start(). Reading it, or backendPid, before then
   * throws UninitializedPropertyAccessException.
   */
  lateinit var resharperProcessHandler: BaseOSProcessHandler

  /**
   * Read from the handler's process on every access, not cached.
   */
  val backendPid: Long get() = resharperProcessHandler.process.pid()

  /**
   * Set only by withBackendProfiling when a profiled launch is not in a test mode, so it stays
   * null otherwise.
   */
  var internalProfilingInfo: InternalAutoBackendProfilingInfo? = null
    private set

  /**
   * Written to a temp file on every start. If this or dotNetPluginsExtraDirs is non-empty, both
   * JET_ADDITIONAL_DEPLOYED_PACKAGES_FILE and RIDER_PLUGIN_ADDITIONAL_PROBING_PATHS are exported.
   */
  abstract val dotNetPluginsXmlDescriptor: String
  abstract val dotNetPluginsExtraDirs: String
  /**
   * Appended in list order after the built-in switches. extraEnvVars are applied before the
   * plugin, FUS and config variables, so those later assignments win when keys clash.
   */
  abstract val extraFlags: List<String>
  abstract val extraEnvVars: Map<String, String>
  /**
   * Adds --Internal and allows the FUS trace and disable-submit variables.
   */
  abstract val isInternal: Boolean
  /**
   * Adds --UnitTests, skips the settings import and the log-config patching, and counts as a test
   * mode for profiling.
   */
  abstract val isUnitTesting: Boolean

  /**
   * Read by the termination listener to treat an exit as expected rather than as a crash; nothing
   * in this class resets it to false.
   */
  protected val requestShutdown = AtomicBoolean(false)

  /**
   * Runs after every other environment edit in start(), so these keys are removed even when they
   * were inherited from the IDE or supplied through extraEnvVars.
   */
  private fun removeLicenseVariables(env: MutableMap<String, String>) {
    env.remove("QODANA_LICENSE")
    env.remove("QODANA_TOKEN")
  }

  /**
   * Only the first host of this JVM honours the invalidate flag, and it then deletes the whole
   * host system directory. The flag file lives inside that directory, so it is removed too. A
   * failed delete is logged and startup continues.
   */
  private fun configureHostEnvironment(environment: MutableMap<String, String>, isFirstReSharperHost: Boolean) {
    val configDirPath = resharperHostSystemDir.value
    if (isFirstReSharperHost) {
      val invalidateFlagFile = resharperHostSystemInvalidateFlag.value
      if (Files.exists(invalidateFlagFile)) {
        logger.info("Found invalidate caches flag for R# host caches")
        logger.info("Erasing directory '$configDirPath'")
        try {
          FileUtil.delete(configDirPath)
        } catch (t: Throwable) {
          logger.error("Unable to delete ReSharperHost caches directory '$configDirPath': ${t.message}", t)
        }
      }
    }

    // Recreated on every start because the three app-data variables below point into it. The
    // local, roaming and temp subfolders are only named here; they are not created.
    configDirPath.createDirectories()
    if (BundleBase.SHOW_LOCALIZED_MESSAGES) {
      environment["JET_I18N_DEBUG"] = "true"
    }
    environment["JET_LOCAL_APPDATA_DIR"] = configDirPath.resolve("local").toAbsolutePath().toString()
    environment["JET_ROAMING_APPDATA_DIR"] = configDirPath.resolve("roaming").toAbsolutePath().toString()
    environment["JET_TEMP_DIR"] = configDirPath.resolve("temp").toAbsolutePath().toString()
  }

  /**
   * Waits up to shutdownTimeout (60000 ms) for the backend to exit. On timeout it logs an error,
   * requests a CLR thread dump for that pid and destroys the process. afterShutdown runs even if
   * waiting throws, and always on the dispatch thread: directly when already there, otherwise
   * through invokeLater. With async set to true, the wait runs on a pooled thread.
   */
  fun waitFor(async: Boolean, afterShutdown: () -> Unit) {
    val application = ApplicationManager.getApplication()
    val handler = {
      try {
        if (!resharperProcessHandler.isProcessTerminated) {
          if (!resharperProcessHandler.waitFor(shutdownTimeout)) {
            val pid = resharperProcessHandler.process.pid()
            val message = "Rider backend process (PID: $pid) has not gracefully exited within $shutdownTimeout"
            // The timeout value is in milliseconds, so the log line reads "... within 60000 ms and
            // will be killed". The thread-dump request gets the message without the unit.
            logger.error("$message ms and will be killed")
            requestThreadDumpForClrProcessesBlocking(CollectThreadDumpRequest.automaticAllowMainThread(message), pid)
            resharperProcessHandler.destroyProcess()
          }
        }
      }
      finally {
        if (application.isDispatchThread) afterShutdown() else application.invokeLater { afterShutdown() }
      }
    }

    if (async) {
      application.executeOnPooledThread { handler() }
    } else {
      handler()
    }
  }

  /**
   * Acts on macOS only. A new thread searches ~/Library/Logs/DiagnosticReports for a system crash
   * report of the dotnet process with this pid. A match is copied into the log directory's
   * DiagnosticReports folder and logged as an error with the report attached. There are up to 10
   * attempts, 500 ms apart, so about 5 s in all, and the search stops early when lifetime ends or
   * a report matches.
   */
  fun tryMoveDiagnosticReportToLogFolder(pid: Long, lifetime: Lifetime) {
    if (!SystemInfo.isMac) return

    // Shared by all attempts: every visited path is recorded, so each file is examined at most
    // once even when it was rejected as too old or non-matching.
    val processedCrashReports = HashSet<String>()
    val pidAsStr = pid.toString()
    // crashpad Process line format:
    // Process:               dotnet [29170]
    val processLineRegex = Regex("Process:\\s+dotnet\\s\\[(\\d+)]")
    val attachFolder = RiderEnvironment.logDirectory.toPath().resolve("DiagnosticReports")
    fun attachMacCrashReport() {
      repeat(10) { repeatIdx ->
        Thread.sleep(500)
        if (lifetime.isNotAlive) return
        logger.info("Attempt ${repeatIdx + 1} to attach crash report")

        try {
          val homeDir = Paths.get(System.getProperty("user.home"), "Library/Logs/DiagnosticReports")
          @OptIn(ExperimentalPathApi::class)
          homeDir.walk().forEach {
            // This return leaves attachMacCrashReport entirely, not just the current file.
            if (lifetime.isNotAlive) return
            if (processedCrashReports.contains(it.absolutePathString())) return@forEach
            processedCrashReports.add(it.absolutePathString())

            if (it.extension == "crash") {
              val lastModifiedTime = Files.getLastModifiedTime(it)
              // Reports last modified more than 60 seconds before now are skipped; for example,
              // one written 90 s ago is ignored.
              if (Duration.between(lastModifiedTime.toInstant(), Clock.systemUTC().instant()).seconds > 60) return@forEach

              if (it.name.startsWith("dotnet_")) {
                // Only the first line of the report is read, so the Process line must be that
                // first line for the pid check to match.
                val text = BufferedReader(InputStreamReader(Files.newInputStream(it), Charsets.UTF_8)).use { reader -> reader.readLine() }
                println(text)
                val matchResult = processLineRegex.find(text) ?: return@forEach
                if (matchResult.groupValues[1] != pidAsStr) return@forEach

                if (!Files.exists(attachFolder)) {
                  attachFolder.createDirectories()
                }

                val crashReportCopy = attachFolder.resolve(it.name)
                Files.copy(it, crashReportCopy)

                logger.error("Rider backend crashed", Attachment(it.name, it.readText()))
                // The first matching report ends all attempts.
                return
              }
            }
          }
        }
        catch (pce: ProcessCanceledException) {
          throw pce
        }
        catch (ce: CancellationException) {
          throw ce
        }
        catch (t: Throwable) {
          logger.warn(null, t)
        }
      }
    }

    // Runs on a separate, non-daemon thread, so the sleeps never block the termination listener
    // that calls this method.
    thread(block = ::attachMacCrashReport)
  }


  /**
   * Must be called before the backend is stopped so that its exit is logged as requested and not
   * handled as a crash.
   */
  fun requestShutdown() {
    requestShutdown.set(true)
  }

  /**
   * Copies the shared global settings file into the host config directory, but only when no target
   * file exists yet, so an existing configuration is never overwritten. It is skipped when the
   * system property is false, in playback or unit-test mode, when shouldImportReSharperSettings is
   * false, or on non-Windows systems. The start message is logged before the Windows check.
   */
  private fun importReSharperSettings() {
    if (!SystemProperties.getBooleanProperty("rider.enable.resharper.import", true)) {
      logger.info("rider.enable.resharper.import is false, skip ReSharper setting import.")
      return
    }

    if (applicationIsPlayBackTestMode || isUnitTesting) {
      logger.info("Should not import resharper settings due to test environment")
      return
    }

    if (!shouldImportReSharperSettings) {
      logger.info("Should not import resharper settings")
      return
    }

    logger.info("Starting resharper settings import")

    if (!SystemInfo.isWindows) return

    val settingsFileName = "GlobalSettingsStorage.DotSettings"
    val targetSettingsFile = resharperHostConfigDir.value.resolve(settingsFileName)

    if (Files.exists(targetSettingsFile)) {
      logger.info("Global settings file already exists for Rider => skipping copying resharper settings")
      return
    }

    val appData = System.getenv("APPDATA")
    // Without APPDATA no source path can be built, so the import is abandoned with an error log.
    if (appData == null) {
      logger.error("%APPDATA% is not defined => skipping copying resharper settings")
      return
    }

    val sourceFile = Paths.get(appData, "JetBrains", "Shared", "vAny", settingsFileName)

    if (!Files.exists(sourceFile)) {
      logger.info("Global settings file (for ReSharper and .NET products) is not found at $sourceFile => skipping copying resharper settings")
      return
    }

    try {
      // createParentDirectories returns the same path after creating its parents, so the copy
      // targets the settings file itself. Any failure is logged and startup continues.
      Files.copy(sourceFile, targetSettingsFile.createParentDirectories())
    }
    catch (t: Throwable) {
      logger.error("Unable to copy resharper settings from $sourceFile to $targetSettingsFile", t)
    }
  }

  /**
   * Reads the version element of the application info XML and renders a display string. The
   * numeric fields default to empty strings, so before loadState, or when the XML has no version
   * element, fullVersion yields "." with no suffix.
   */
  class VersionRecord {
    private var myFullVersionFormat: String? = null

    private var myMajorVersion: String? = ""
    private var myMinorVersion: String? = ""
    private var myMicroVersion: String? = ""
    private var myPatchVersion: String? = ""
    private var myVersionSuffix: String? = ""

    companion object {
      private const val IDEA_PATH = "/idea/"

      private const val ELEMENT_VERSION = "version"
      private const val ATTRIBUTE_MAJOR = "major"
      private const val ATTRIBUTE_MINOR = "minor"
      private const val ATTRIBUTE_MICRO = "micro"
      private const val ATTRIBUTE_PATCH = "patch"
      private const val ATTRIBUTE_FULL = "full"

      private const val APP_INFO_XML_SUFFIX = "ApplicationInfo.xml"
      private const val ATTRIBUTE_EAP = "eap"
    }

    /**
     * Instance copies of the companion constants; loadState reads the attributes through these.
     */
    private val elementVersion: String = ELEMENT_VERSION
    private val attributeMajor: String = ATTRIBUTE_MAJOR
    private val attributeMinor: String = ATTRIBUTE_MINOR
    private val attributeMicro: String = ATTRIBUTE_MICRO
    private val attributePatch: String = ATTRIBUTE_PATCH
    private val attributeFull: String = ATTRIBUTE_FULL
    private val attributeEap: String = ATTRIBUTE_EAP

    /**
     * When a full attribute is present, it is used as a MessageFormat pattern with major, minor,
     * micro and patch as {0} to {3}; for example, "{0}.{1}.{2}" with 5, 1 and 3 gives "5.1.3".
     * Without it, the result is major.minor, with a null part replaced by 0. A non-empty suffix is
     * appended after a space, as in "5.1 EAP".
     */
    val fullVersion: String
      get() {
        var version = if (myFullVersionFormat != null) {
          MessageFormat.format(myFullVersionFormat ?: "", myMajorVersion, myMinorVersion, myMicroVersion, myPatchVersion)
        } else {
          StringUtil.notNullize(myMajorVersion, "0") + "." + StringUtil.notNullize(myMinorVersion, "0")
        }

        if (!StringUtil.isEmpty(myVersionSuffix)
        ) {
          version += " $myVersionSuffix"
        }

        return version
      }

    private fun getVersionChild(parentNode: XmlElement, name: String): XmlElement? {
      return parentNode.getChild(name)
    }

    /**
     * Leaves every field untouched when there is no version child. A missing attribute becomes
     * null. An explicit suffix attribute wins; only when it is absent does eap="true" supply
     * "EAP", so suffix="" suppresses the EAP marker.
     */
    internal fun loadState(parentNode: XmlElement) {
      val versionElement = getVersionChild(parentNode, elementVersion)
      if (versionElement != null) {
        myMajorVersion = versionElement.getAttributeValue(attributeMajor)
        myMinorVersion = versionElement.getAttributeValue(attributeMinor)
        myMicroVersion = versionElement.getAttributeValue(attributeMicro)
        myPatchVersion = versionElement.getAttributeValue(attributePatch)
        myFullVersionFormat = versionElement.getAttributeValue(attributeFull)

        val isEap = java.lang.Boolean.parseBoolean(versionElement.getAttributeValue(attributeEap))
        myVersionSuffix = versionElement.getAttributeValue("suffix")

        if (myVersionSuffix == null && isEap) {
          myVersionSuffix = "EAP"
        }
      }
    }
  }

  /**
   * Constants used when the backend crashes during playback tests.
   */
  internal object PlaybackCrash {
    /**
     * Passed to exitProcess and written into the termination request file when the backend crashes
     * during playback.
     */
    const val BACKEND_CRASH_EXIT_CODE = 6
    /**
     * Name of the environment variable that holds the directory for the termination request file,
     * which is named after the IDE's own pid.
     */
    const val PROCESS_REQUEST_TERMINATION_DIRECTORY = "PROCESS_REQUEST_TERMINATION"
    /**
     * Either of these system properties, checked only for internal builds in start(), turns on
     * JETBRAINS_FUS_TRACE for the backend.
     */
    const val IDEA_FUS_RECORDER_INTERNAL_MODE = "fus.internal.test.mode"
    const val IDEA_RECORDER_INTERNAL_MODE = "fus.recorder.internal.test.mode"
  }

  /**
   * Starts R# host process.
   */
  fun start() {
    // Runs before the executable is resolved, so the import still happens when the launch then
    // aborts.
    importReSharperSettings()

    val executable = try {
      RiderEnvironment.riderBackendExecutable.path
    } catch (e: Exception) {
      ApplicationManager.getApplication().putUserData(ProtocolKeys.protocolManagerErrorKey, e.message)
      logger.error(e)
      return
    }

    val processBuilder = RiderEnvironment.createProcessBuilderForAssembly(executable)

    // Run the backend under dotCover
    if (System.getProperty("dotcover.enabled") == "true") {
      val path = System.getProperty("dotcover.output.path") ?: RiderEnvironment.logDirectory.resolve("dotcover").absolutePath
      // Each launch gets its own nanoTime-based base name, so the snapshot, report and log files
      // of several hosts do not collide.
      val snapshotBasePath = Paths.get(path).resolve(System.nanoTime().toString())

      // Element 0 is dropped and the coverage invocation is appended, with the executable passed
      // as /TargetExecutable. The trailing -- separates the tool's options from the arguments
      // appended further down.
      processBuilder.command().removeAt(0)
      processBuilder.command().add(System.getProperty("dotcover.exe.path"))
      processBuilder.command().add("cover")
      processBuilder.command().add("/TargetExecutable=${executable}")

      if (System.getProperty("dotcover.report.type") == "dcvr") {
        processBuilder.command().add("/Output=${snapshotBasePath}.dcvr")
      } else {
        processBuilder.command().add("/Output=${snapshotBasePath}.html")
        processBuilder.command().add("/ReportType=\"HTML\"")
        if (System.getProperty("dotcover.sources.search.paths") != null) {
          processBuilder.command().add("/SourcesSearchPaths=" + System.getProperty("dotcover.sources.search.paths"))
        } else {
          // By default, sources are searched from the parent of the IDE home directory.
          processBuilder.command().add("/SourcesSearchPaths=" + PathManager.getHomePath() + "\\..\\")
        }
      }

      processBuilder.command().add("/LogFile=${snapshotBasePath}.log")
      processBuilder.command().add("/LogLevel=Verbose")
      processBuilder.command().add("/ProcessFilters=+:JetBrains*")
      processBuilder.command().add("--")
    } else if (System.getenv("RESHARPER_HOST_DEBUG_SELF_CMD_LINE") != null) {
      processBuilder.command().add(0, "--")
      val env = System.getenv("RESHARPER_HOST_DEBUG_SELF_CMD_LINE")
      logger.info("RESHARPER_HOST_DEBUG_SELF_CMD_LINE: $env")
      processBuilder.command().addAll(0, env.split('\n'))
    } else if (getSnapshotKind() != null) {
      withBackendProfiling(processBuilder)
    }

    // The host switches go after any wrapper's --, so the backend receives them rather than the
    // wrapper.
    processBuilder.command().add("--Port=$serverPort")
    if (isUnitTesting) processBuilder.command().add("--UnitTests")
    if (applicationIsPlayBackTestMode) processBuilder.command().add("--PerfTests")
    if (isInternal) processBuilder.command().add("--Internal")
    if (isLightweight) processBuilder.command().add("--LightweightBackend")
    extraFlags.forEach { processBuilder.command().add(it) }
    extraEnvVars.forEach { processBuilder.environment()[it.key] = it.value }

    // Always created and written, even for an empty descriptor, and deleted when lifetime
    // terminates.
    val pluginPackages = createTrackedTempFile("AdditionalDeployedPackages", ".xml")
    val xmlDescriptor = dotNetPluginsXmlDescriptor
    pluginPackages.writeText(xmlDescriptor)

    val extraDirs = dotNetPluginsExtraDirs

    if (xmlDescriptor != "" || extraDirs != "") {
      processBuilder.environment()["JET_ADDITIONAL_DEPLOYED_PACKAGES_FILE"] = pluginPackages.absolutePath
      processBuilder.environment()["RIDER_PLUGIN_ADDITIONAL_PROBING_PATHS"] = extraDirs
    }

    // A shared companion counter: only the first start in this JVM gets 0 and counts as first,
    // which controls cache invalidation and log-config patching.
    val processId = processIdIncrement++
    val isFirst = processId == 0

    val logConfiguration = createBackendLogConfiguration(isFirst)
    processBuilder.environment()["RESHARPER_LOG_CONF"] = logConfiguration.logConfigurationFilePath.toString()

    // An empty result means the settings are synced; in that case configureHostEnvironment is
    // skipped further down.
    val configDirPath = resolveBackendConfigDir()
    processBuilder.environment()["RESHARPER_HOST_CONFIG_DIR"] = configDirPath
    processBuilder.environment()["RESHARPER_HOST_LOG_DIR"] = RiderEnvironment.logDirectory.absolutePath
    // Lets the backend know the pid of the IDE process that launched it.
    processBuilder.environment()["RESHARPER_HOST_PARENT_PROCESS_PID"] = ProcessHandle.current().pid().toString()

    if (!DisableCppAction.enabledCpp) {
      processBuilder.environment()["RESHARPER_CPP_DISABLE"] = "True"
    }

    // Any failure while reading the version is ignored, and the variable is simply left unset.
    try {
      val versionRecord = ReSharperProcessBase.VersionRecord()
      val appInfoElement = ApplicationNamesInfo.initAndGetRawData()
      versionRecord.loadState(appInfoElement)
      processBuilder.environment()["RESHARPER_REPORT_VERSION"] = versionRecord.fullVersion
    } catch (t: Throwable) {
      // No need to handle
    }

    // An exception here skips the rest of this block. The assert fires only when JVM assertions
    // are enabled.
    try {
      val buildNumber = ApplicationInfoImpl.getShadowInstance().build
      processBuilder.environment()["RESHARPER_FUS_BUILD"] = buildNumber.toFusBuildString()
      val productCode = buildNumber.productCode
      assert(productCode.length < 10)
      processBuilder.environment()["RESHARPER_FRONT_PRODUCT_CODE"] = productCode
    } catch (t: Throwable) {
    }

    // Env variables related to FUS
    try {
      processBuilder.environment()["JET_HEADLESS_MODE"] = if (AppMode.isHeadless()) "true" else "false"
      if (AppMode.isHeadless()) {
        processBuilder.environment()["RESHARPER_FUS_HEADLESS"] = "true"
      }
      // The salt bytes are passed as Base64 text.
      processBuilder.environment()["RESHARPER_FUS_SALT"] =
        Base64.getEncoder().encodeToString(EventLogConfiguration.getOrGenerateSaltFromPrefs("FUS"))
      processBuilder.environment()["RESHARPER_FUS_SESSION"] = EventLogConfiguration.getDefaultSessionId()
      if (killedEbs != null) {
        processBuilder.environment()["RESHARPER_FUS_IGNOREPID"] = killedEbs.toString()
      }

      // The bucket, device id and installation id are exported only with a UI. The bucket and
      // device id are each omitted when no device id can be obtained.
      if (!AppMode.isHeadless()) {
        // getFusBucket asks DeviceIdManager for the device id separately from the call just below.
        getFusBucket()?.let {
          processBuilder.environment()["RESHARPER_FUS_BUCKET"] = it.toString()
        }

        getOrGenerateDeviceId()?.let {
          processBuilder.environment()["RESHARPER_FUS_DEVICEID"] = it
        }

        val userId = JetBrainsPermanentInstallationID.get()
        processBuilder.environment()["RESHARPER_FUS_USERID"] = userId
      }

      if (isInternal) {
        if (java.lang.Boolean.getBoolean(PlaybackCrash.IDEA_FUS_RECORDER_INTERNAL_MODE) ||
            System.getProperty(PlaybackCrash.IDEA_RECORDER_INTERNAL_MODE)?.isNotBlank() == true) {
          processBuilder.environment()["JETBRAINS_FUS_TRACE"] = "true"
        }

        if (SystemProperties.getBooleanProperty("fus.internal.disable.data.submit", false)) {
          processBuilder.environment()["JETBRAINS_FUS_DISABLE_DATA_SUBMIT"] = "true"
        }
      }
    } catch (t: Throwable) {
      logger.error(t)
    }

    // An empty config path means resharper.xml is set to sync with ReSharper.
    if (configDirPath.isNotEmpty()) {
      // Skipped for the synced, empty config path, so the cache-invalidation flag is also not
      // processed then.
      configureHostEnvironment(processBuilder.environment(), isFirst)
    }

    // Last environment edit besides the culture variable, so these keys cannot reach the backend.
    removeLicenseVariables(processBuilder.environment())

    LocaleHelper.getLocaleForBackendProcess()?.let {
      processBuilder.environment()["JET_BACKEND_CULTURE"] = it
    }

    // The command line is logged at info level. The working directory and the full environment,
    // which includes the FUS ids and salt, are logged only at trace level.
    with(processBuilder.command().joinToString(" ")) {
      logger.info("Start $this")
      if (logger.isTraceEnabled) {
        logger.trace("Working directory: ${processBuilder.directory()}")
        if (processBuilder.environment().isNotEmpty()) {
          logger.trace("Environment variables: ")
        }
        processBuilder.environment().forEach { logger.trace("  ${it.key}=${it.value}") }
      }
    }
    // Both streams are piped rather than inherited from the IDE.
    processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
    processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)

    val process = processBuilder.start()
    val pid = process.pid()

    // Created after the process starts, if it is still missing.
    if (FileUtil.createDirectory(RiderEnvironment.logDirectory)) {
      logger.info("Log directory created: ${RiderEnvironment.logDirectory}")
    }

    // With the pid-based naming, the base is "backend." plus the process start time as
    // yyyy-MM-dd_HHmm plus the pid, so each host gets its own -out and -err logs. The patched
    // development config uses the fixed base "backend".
    val logFileName = if (logConfiguration.isPidIncludedInLogFileName) defaultLogFileNameBase(process.toHandle()) else "backend"
    val stdOutPath = RiderEnvironment.logDirectory.toPath().resolve("$logFileName-out.log")
    val stdErrPath = RiderEnvironment.logDirectory.toPath().resolve("$logFileName-err.log")

    // Created only after the process has started, with the joined command line and both log paths.
    resharperProcessHandler = ReSharperProcessBaseStartClosure5(process, processBuilder.command().joinToString(" "), stdOutPath, stdErrPath, this)

    // lifetime of the backend process, terminated when the process exits
    val definition = LifetimeDefinition()
    // Registered before startNotify, so a termination during startup is still delivered.
    val processListener = object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        // Removes itself first, so it acts at most once, and then ends the process lifetime passed
        // to the self-profiling registration further down.
        resharperProcessHandler.removeProcessListener(this)
        definition.terminate()
        val exitCode = event.exitCode
        // An exit counts as expected when shutdown was requested or the owning lifetime has
        // already ended. Then only info (exit code 0) or warn is logged, with no crash handling.
        if (requestShutdown.get() || !lifetime.isAlive) {
          val message = "Rider host process has exited by request with exit code $exitCode"
          if (exitCode == 0) logger.info(message) else logger.warn(message)
          return
        }

        // Starts the background macOS crash-report search and returns at once.
        tryMoveDiagnosticReportToLogFolder(pid, lifetime)

        val message = "Rider host (PID = $pid) has unexpectedly exited with exit code $exitCode."
        // The whole stderr log is attached to the error.
        logger.error(message, Attachment("backend-err.log", stdErrPath.readText()))
        // In playback mode, a termination file containing 6 is written when the directory variable
        // is set, and then the JVM exits with code 6, so nothing below runs.
        if (applicationIsPlayBackTestMode) {
          logger.info("Perform exitProcess(6)")
          val directoryLockPath = System.getenv(PlaybackCrash.PROCESS_REQUEST_TERMINATION_DIRECTORY)
          if (directoryLockPath != null) {
            val terminationFilePath = Paths.get(directoryLockPath).resolve(OSProcessUtil.getCurrentProcessId().toString())
            logger.warn("Request force termination. file: $terminationFilePath")
            terminationFilePath.writeText(PlaybackCrash.BACKEND_CRASH_EXIT_CODE.toString())
          }
          exitProcess(PlaybackCrash.BACKEND_CRASH_EXIT_CODE)
        }

        // Outside playback, handling is deferred until the application has started.
        CriticalErrorApplicationTerminator.invokeLaterAfterAppStarted(
          ReSharperProcessBaseStartProcessListenerProcessTerminatedClosure1x1(stdErrPath, this@ReSharperProcessBase))
      }
    }
    resharperProcessHandler.addProcessListener(processListener)
    resharperProcessHandler.startNotify()

    // Registered only after startNotify, so by this point the handler is already delivering
    // events.
    RiderEnvironment.addRiderBackendProcess(resharperProcessHandler)
    DotnetSelfProfilingProcesses.add(definition.lifetime, "Rider.Backend", backendPid.toInt())

    logger.info("Rider backend PID: ${process.pid()}")

    // An early exit is only noted here; the listener has already handled crash reporting.
    if (resharperProcessHandler.isProcessTerminated) {
      logger.error("Rider host exited while initializing. See $stdErrPath")
    }
  }

  /**
   * Does nothing when no technical support URL is configured. Otherwise it launches on the
   * feedback service's coroutine scope, so the caller does not wait.
   */
  internal fun contactSupport() {
    val technicalSupportUrl = ExternalProductResourceUrls.getInstance().technicalSupportUrl
    if (technicalSupportUrl != null) {
      service<ReportFeedbackService>().coroutineScope.launch(
        block = ReSharperProcessBaseContactSupportClosure1x1(technicalSupportUrl))
    }
  }

  /**
   * The snapshot kind text is matched against SnapshotKind names case-insensitively. An unknown
   * kind is logged as an error and leaves the command unchanged. Any exception while building the
   * profiler command is logged, and the backend then starts without that wrapping.
   */
  private fun withBackendProfiling(processBuilder: ProcessBuilder) {
    val snapshotKind = getSnapshotKind()
    thisLogger().info("snapshotKind: $snapshotKind")

    val snapshotDir: Path = run {
      // The system property overrides the BackendSnapshot folder under the log directory.
      val directory = System.getProperty("rider.backend.JET_SNAPSHOT_DIR") ?: RiderEnvironment.logDirectory.resolve("BackendSnapshot").absolutePath
      return@run Paths.get(directory)
    }
    thisLogger().info("snapshotDir: $snapshotDir")
    val additionalArgs = System.getProperty("rider.backend.JET_PROFILER_ARGS") ?: ""
    thisLogger().info("additionalArgs: $additionalArgs")

    val useGlobalTool = System.getProperty(InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_PROFILER_USE_GLOBAL) != null
    thisLogger().info("useGlobalTool: $useGlobalTool")

    val kind = DotnetSelfProfiler.SnapshotKind.values().firstOrNull { it.name.equals(snapshotKind, ignoreCase = true) }

    if (kind != null) {
      try {
        val isTest = applicationIsPerforatorTestMode || isUnitTesting || applicationIsPlayBackTestMode
        var currentSnapshotDir = snapshotDir
        // Only with the global tool, when running from sources or a dev build and outside tests,
        // is the closure run to completion and a fresh temp subdirectory with the prefix
        // "snapshot" used for output.
        if (useGlobalTool  && (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()) && !isTest)
        {
          runBlockingMaybeCancellable(ReSharperProcessBaseWithBackendProfilingClosure())
          currentSnapshotDir = FileUtilRt.createTempDirectory(snapshotDir.toFile(), "snapshot", null).toPath()
        }

        // The fourth argument asks for deletion when the JVM exits.
        val tempInputFile = FileUtilRt.createTempFile(currentSnapshotDir.toFile(), "input", ".txt", true)
        if (!isTest)
        {
          internalProfilingInfo = InternalAutoBackendProfilingInfo(tempInputFile, currentSnapshotDir.toFile())
        }

        val params = ProfilerArgs(kind, additionalArgs, useGlobalTool, tempInputFile)
        val commandLine = DotnetSelfProfiler.startUnderProfilerCommandLine(params, currentSnapshotDir)

        val params2 = commandLine.parametersList.list

        // Resulting order: profiler executable, profiler parameters, backend executable, --, then
        // backend arguments. For example, with two parameters, -- lands at index 4, after the
        // backend executable at index 3.
        processBuilder.command().add(0, commandLine.exePath)
        processBuilder.command().addAll(1, params2)
        processBuilder.command().add(params2.size + 2, "--") // next should go all the arguments of Rider backend itself

        // Profiler variables overwrite any existing entries with the same key.
        for ((key, value) in commandLine.environment) {
          processBuilder.environment()[key] = value
        }
      } catch (t: Throwable) {
        thisLogger().error(t)
      }
    } else {
      thisLogger().error("snapshotKind: $snapshotKind is unknown")
    }
  }

  private fun getSnapshotKind() = System.getProperty(InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_RUN_WITH_SNAPSHOT)

  /**
   * Derived from the device id, so it is null exactly when no device id is available.
   */
  private fun getFusBucket(): Int? {
    return getOrGenerateDeviceId()?.let { computeFusBucket(it) }
  }

  /**
   * An invalid device-id token is only warned about and yields null, which suppresses both the
   * bucket and the device-id variables.
   */
  private fun getOrGenerateDeviceId(): String? {
    val groupId = "FUS"
    return try {
      DeviceIdManager.getOrGenerateId(ReSharperProcessBaseGetOrGenerateDeviceIdClosure(), groupId)
    }
    catch (e: DeviceIdManager.InvalidDeviceIdTokenException) {
      logger.warn("Failed retrieving device id for $groupId")
      return null
    }
  }

  private fun BuildNumber.toFusBuildString(): String {
    // A rendering that ends in a dot, such as "5.", becomes "5.0".
    var version = this.asStringWithoutProductCodeAndSnapshot()
    if (version.endsWith("."))
      version += "0" // complete a trailing dot with a zero

    return version
  }

  /**
   * Maps the device id onto one of 256 buckets.
   */
  private fun computeFusBucket(salt: String): Int {
    // String.hashCode is made non-negative and reduced modulo 256, giving 0 to 255 and the same
    // bucket for the same id on every run; for example, a hash of 300 or -300 gives 44.
    val BUCKETS = 256

    val hash = salt.hashCode()
    return MathUtil.nonNegativeAbs(hash) % BUCKETS
  }

  /**
   * Creates temporary file for internal use in backend and adds its cleanup to the app lifetime lifecycle.
   */
  private fun createTrackedTempFile(prefix: String, suffix: String): File {
    val tempFile = FileUtil.createTempFile(prefix, suffix)
    // Tied to the launcher's lifetime, not to the backend process; a failed delete is only warned
    // about.
    lifetime.onTermination {
      try {
        tempFile.delete()
      }
      catch (e: Throwable) {
        logger.warn("Can't delete $tempFile", e)
      }
    }
    return tempFile
  }


  /**
   * isPidIncludedInLogFileName chooses between the pid-and-time based and the fixed stdout/stderr
   * log file names in start().
   */
  data class BackendLogConfiguration(
    val isPidIncludedInLogFileName: Boolean,
    val logConfigurationFilePath: Path,
  )

  /**
   * Builds backend log configuration based on user environment.
   *
   * It can also patch some config values if the value is missing and it is likely to be useful.
   */
  private fun createBackendLogConfiguration(isFirstRiderBackend: Boolean): BackendLogConfiguration {
    val environmentLogConfigurationFilePath = System.getenv("RESHARPER_LOG_CONF")
    if (!environmentLogConfigurationFilePath.isNullOrBlank()) {
      return BackendLogConfiguration(isPidIncludedInLogFileName = true, logConfigurationFilePath = Paths.get(environmentLogConfigurationFilePath))
    }

    /**
     * Only the first host, running from sources and not in unit tests, gets the patched config
     * with fixed log file names.
     */
    if (isFirstRiderBackend && PluginManagerCore.isRunningFromSources() && !isUnitTesting) {
      // let's patch the log configuration file for easier rider backend debug.
      val sourceConfigPath = RiderEnvironment.backendLogXmlPath
      val patchedConfigPath = patchBackendLogConfig(sourceConfigPath)
      return BackendLogConfiguration(isPidIncludedInLogFileName = false, logConfigurationFilePath = patchedConfigPath)
    }

    // let's use pid for each rider backend
    return BackendLogConfiguration(isPidIncludedInLogFileName = true, logConfigurationFilePath = RiderEnvironment.backendLogXmlPath)
  }

  private fun patchBackendLogConfig(inputFile: Path): Path {
    try {
      val documentBuilderFactory = DocumentBuilderFactory.newInstance()
      // keep external entities and DTDs out of the parsed configuration
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val parse = documentBuilderFactory.newDocumentBuilder().parse(inputFile.toFile())
      val xpf = XPathFactory.newInstance()

      val replacements = listOf(
        "file_verbose" to "{env.RESHARPER_HOST_LOG_DIR}/backend.log",
        "file_protocol" to "{env.RESHARPER_HOST_LOG_DIR}/backend-protocol.log",
      )
      var hasAnyReplacement = false
      replacements.forEach { (appenderName, targetPath) ->
        val nodeExpression = xpf.newXPath().compile("/configuration/appender[@name='$appenderName']/arg")
        val argValueNode = (nodeExpression.evaluate(parse, XPathConstants.NODE) as? Node)
        if (argValueNode == null) {
          logger.warn("Cannot find file_verbose appender in config file \"$inputFile\".")
          return@forEach
        }

        // Replaces the whole text of the arg with the target path.
        argValueNode.textContent = targetPath
        hasAnyReplacement = true
      }
      if (!hasAnyReplacement) {
        return inputFile  // no mutations were made. No need to keep the file.
      }

      // save the new content to a temporary file that is removed on lifetime termination
      val tempFile = createTrackedTempFile("riderBackendLogConfig", ".xml")
      // Written as UTF-8 with no XML declaration and no indentation.
      FileOutputStream(tempFile).use { stream ->
        OutputStreamWriter(stream, Charsets.UTF_8).use { writer ->
          TransformerFactory
            .newInstance()
            .newTransformer()
            .apply {
              setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
              setOutputProperty(OutputKeys.INDENT, "no")
            }
            .transform(DOMSource(parse), StreamResult(writer))
        }
      }

      logger.info("Temporary backend configuration file emitted at \"$tempFile\".")
      return tempFile.toPath()
    } catch (e: SAXParseException) {
      logger.error("Unable to parse the log configuration at \"$inputFile\".", e)
    }

    return inputFile
  }

  /**
   * Resolves Host config directory to pass through RESHARPER_HOST_CONFIG_DIR.
   *
   * If Rider uses `ReSharper` configuration for backend then it returns an empty string.
   */
  private fun resolveBackendConfigDir(): String {
    // The default is the absolute host config directory. The file is checked line by line rather
    // than parsed as XML: the first line that mentions syncWithReSharper decides, and if that line
    // contains "true" anywhere, the result is empty. A missing file, or any read error, returns
    // the default.
    var defaultConfigPath = resharperHostConfigDir.value.toAbsolutePath().toString()
    try {
      val settingsFilePath = Paths.get(PathManager.getConfigPath(), "options\\resharper.xml")
      if (!Files.exists(settingsFilePath)) return defaultConfigPath

      val text = FileUtil.loadFileText(settingsFilePath.toFile(), StandardCharsets.UTF_8)
      // For example, a line such as <option name="syncWithReSharper" value="true" /> produces the
      // empty path.
      val syncLine = String(text).lines().firstOrNull { it.contains("syncWithReSharper") }
      if (syncLine != null && syncLine.contains("true")) {
        defaultConfigPath = ""
      }
    }
    catch (e: Throwable) {
      logger.warn("could not parse ide.general.xml with exception:\n", e)
      return defaultConfigPath
    }

    logger.info("successfully parsed resharper.xml. Backend's config path will be '$defaultConfigPath'")
    return defaultConfigPath
  }

  companion object {
    /**
     * Shared by every instance and by the companion's helpers.
     */
    internal val logger = Logger.getInstance(ReSharperProcess::class.java)
    var processIdIncrement: Int = 0
    /**
     * A global switch read by importReSharperSettings on every start.
     */
    var shouldImportReSharperSettings: Boolean = true

    /**
     * 60000 ms, used by waitFor.
     */
    val shutdownTimeout = Duration.ofMinutes(1).toMillis()

    /**
     * Lazy, so PathManager is queried only on first use.
     */
    protected val resharperHostConfigDir = lazy { PathManager.getConfigDir().resolve("resharper-host") }
    private val resharperHostSystemDir = lazy { PathManager.getSystemDir().resolve("resharper-host") }
    /**
     * Lives inside the host system directory, so deleting that directory clears the flag as well.
     */
    protected val resharperHostSystemInvalidateFlag = lazy { resharperHostSystemDir.value.resolve(".invalidate.all") }

    /**
     * Creates an empty flag file. The next first host started in a JVM then deletes the whole host
     * system directory, including this flag.
     */
    fun invalidateCachesOnNextRiderStart() {
      resharperHostSystemInvalidateFlag.value.createParentDirectories()
      resharperHostSystemInvalidateFlag.value.writeText("")
    }

    /**
     * The process start time is formatted in the system time zone, and a zero placeholder is used
     * when the OS does not report it; the pid follows. The result has the form
     * backend.<yyyy-MM-dd_HHmm>.<pid>.
     */
    fun defaultLogFileNameBase(process: ProcessHandle): String {
      val startTime = process.info().startInstant().getOrNull()

      val postfix = startTime?.let {
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm").format(it.atZone(ZoneId.systemDefault()))
      } ?: "0000-00-00_0000"
      return "backend.$postfix.${process.pid()}"
    }

    /** Reads the crash reason lines from [errorLogFile]. Returns an empty list if the file
     *  doesn't exist or cannot be read. */
    internal fun readCrashReasons(errorLogFile: Path): List<String> {
      // A missing file returns an empty list without a warning. A read failure rethrows
      // control-flow exceptions first; anything else is warned about and also yields an empty
      // list.
      return runCatching {
        if (!Files.exists(errorLogFile)) return emptyList()
        BackendCrashDiagnostics.extractCrashReasons(Files.readAllLines(errorLogFile, Charsets.UTF_8))
      }.onFailure { exception ->
        rethrowControlFlowException(exception)
        logger.warn("Cannot read $errorLogFile", exception)
      }.getOrNull() ?: emptyList()
    }
  }
}
