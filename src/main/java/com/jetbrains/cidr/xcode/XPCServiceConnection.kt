/*
 * Starts a helper service process and talks to it over NSXPCConnection. A pooled thread first
 * makes sure a launchd agent for the bridge service is configured and loaded. It then launches the
 * service with a fresh UUID, gets the service's endpoint from BridgeClient under that UUID, and
 * sets up the remote proxy. connectLatch emits once connected. getValue and
 * awaitForConnectionAndInvokeService suspend on it for up to ESTABLISH_CONNECTION_TIMEOUT before
 * sending selectors. Replies arrive through native callbacks that complete a future.
 * XPCServiceConnectionLaunchServiceClosure2 clears connection, service and latch when the process
 * ends, and may start it again.
 */
package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID
import kotlin.time.Duration.Companion.seconds
import com.google.common.collect.EvictingQueue
import com.google.common.collect.Queues
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.mac.foundation.Foundation.NSAutoreleasePool
import com.intellij.ui.mac.foundation.Foundation.cfRetain
import com.intellij.ui.mac.foundation.Foundation.invoke
import com.intellij.ui.mac.foundation.Foundation.nsString
import com.intellij.ui.mac.foundation.Foundation.toStringViaUTF8
import com.intellij.util.EnvironmentUtil
import com.intellij.util.PlatformUtils
import com.jetbrains.apple.sdk.ObjCHelper.MyBoolCallback
import com.jetbrains.apple.sdk.ObjCHelper.MyCallback
import com.jetbrains.apple.sdk.ObjCHelper.MyIDCallback
import com.jetbrains.apple.sdk.ObjCHelper.MyIDCallback2
import com.jetbrains.apple.sdk.ObjCHelper.MyIDCallback3
import com.jetbrains.apple.sdk.ObjCHelper.MyLongCallback
import com.jetbrains.apple.sdk.ObjCHelper.cancel_callback
import com.jetbrains.apple.sdk.ObjCHelper.getNextCallbackID
import com.jetbrains.apple.sdk.ObjCHelper.performWithCallback
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.PlistDriver
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import com.sun.jna.Callback
import com.sun.jna.Pointer
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.future.await

/**
 * Upper bound for awaitForConnection. After it passes, callers get UnavailableException.
 */
internal val ESTABLISH_CONNECTION_TIMEOUT = 10.seconds

/**
 * Wraps a lambda as an ObjMapper1. getValue chooses a native callback taking one, two or three
 * object arguments according to which ObjMapper interface the mapper implements.
 */
inline fun <T> ObjMapper1(crossinline handler: (ID) -> T) = object : ObjMapper1<T> { override fun map(data: ID) = handler(data) }

inline fun <T> ObjMapper2(crossinline handler: (ID, ID) -> T) = object : ObjMapper2<T> { override fun map(data: ID, p2: ID) = handler(data, p2) }

inline fun <T> ObjMapper3(crossinline handler: (ID, ID, ID) -> T) = object : ObjMapper3<T> { override fun map(data: ID, p2: ID, p3: ID) = handler(data, p2, p3) }

/**
 * restartLimit 0 lets the termination listener restart the service without limit. A null
 * enableTracing turns off every trace append.
 */
class XPCServiceConnection @JvmOverloads constructor(
  private val servicePath: String,
  internal val delegate: XPCServiceConnectionDelegate,
  internal val restartLimit: Int = 0,
  private val enableTracing: (() -> Boolean)? = null,
) {
  private val BRIDGE_SERVICE_PLIST_FILE: File =
    OCPathManager.getUserLibrarySubFile("LaunchAgents/com.jetbrains.AppCode.BridgeService.plist")
  private val BRIDGE_SERVICE_LABEL = "com.jetbrains.AppCode.BridgeService"

  /**
   * Replaced by each establishConnection and set to null when the process ends. With replay = 1, a
   * caller that starts waiting after the emission still resumes at once.
   */
  @Volatile
  internal var connectLatch: MutableSharedFlow<Unit>? = null
  /**
   * With tracing, only the last 500 entries are kept. dumpTraceLogs locks the queue itself while
   * it iterates and clears.
   */
  private val traceLogger: Queue<String> = if (enableTracing == null) ArrayDeque<String>(0) else
    Queues.synchronizedQueue<String>(EvictingQueue.create<String>(500))
  /**
   * connection and service are set by connectToEndpoint, and the termination listener releases
   * them and sets them to null.
   */
  internal var connection: ID? = null
  var service: ID? = null
    internal set
  internal var serviceProcessHandler: ProcessHandler? = null
  internal val serviceTerminationCount = AtomicInteger()

  // Keeps native callbacks strongly reachable while they may still be invoked
  private val callbackHolder: ConcurrentHashMap.KeySetView<Callback, Boolean> = ConcurrentHashMap.newKeySet()
  private val currentServiceFile by lazy { getServiceBinary(this) }

  class UnavailableException(message: String) : IllegalStateException(message)

  /**
   * The agent counts as configured only when the plist has a Program entry that is executable. An
   * unreadable existing plist is first made readable for everyone. A missing or unreadable plist
   * gives no Program, so the result is false.
   */
  private fun isServiceConfigured(): Boolean {
    if (BRIDGE_SERVICE_PLIST_FILE.exists() && !BRIDGE_SERVICE_PLIST_FILE.canRead()) {
      BRIDGE_SERVICE_PLIST_FILE.setReadable(true, false)
    }
    val plist = PlistDriver.readAnyFormatSafe(BRIDGE_SERVICE_PLIST_FILE)
    val programPath = plist?.getString("Program")
    if (programPath != null) {
      val program = File(programPath)
      return program.canExecute()
    }
    return false
  }

  /**
   * When not configured, writes a fresh agent plist pointing at the bundled BridgeService, then
   * unloads the agent so the later load reads the new file. Each loading problem is logged or
   * reported to the delegate before false is returned.
   */
  private fun ensureBridgeServiceLoaded(): Boolean {
    if (!isServiceConfigured()) {
      val bridgeServicePath = "Bridge.framework/Versions/A/Resources/BridgeService"
      val bridgeServicePlist = OCPathManager.getBinFile(bridgeServicePath)

      if (!ensureServiceExecutable(bridgeServicePlist)) {
        return false
      }

      val plist = Plist()
      plist.setAttribute("Label", BRIDGE_SERVICE_LABEL)

      val machServices = Plist()
      machServices.put("com.jetbrains.AppCode.BridgeService", true)

      plist.setAttribute("MachServices", machServices)
      plist.setAttribute("Program", bridgeServicePlist.absolutePath)
      // With RunAtLoad false, launchd starts the program only on demand for the Mach service
      // listed in MachServices.
      plist.setAttribute("RunAtLoad", false)

      // The bundle identifier lookup creates Foundation objects on a pooled thread, so it runs
      // inside a pool that is drained afterward.
      runInAutoreleasePool {
        addAssociatedBundleIdentifiers(plist)
      }

      try {
        if (!ensurePlistWritable(BRIDGE_SERVICE_PLIST_FILE)) {
          return false
        }

        val driver = XMLPlistDriver()
        driver.write(plist, BRIDGE_SERVICE_PLIST_FILE)
      } catch (e: IOException) {
        XCLog.LOG.warn(e)
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }

      unloadLaunchAgent()
    }

    // `launchctl list <label>` exits with 0 only for a loaded label. One load is tried before
    // failure is reported.
    if (!isLaunchAgentLoaded()) {
      loadLaunchAgent()
      if (!isLaunchAgentLoaded()) {
        XCLog.LOG.warn("Unable to load plist file to enable the bridge service: " + BRIDGE_SERVICE_PLIST_FILE)
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }

    return true
  }

  private fun loadLaunchAgent(): Int {
    val cmd = GeneralCommandLine("launchctl", "load", BRIDGE_SERVICE_PLIST_FILE.absolutePath)
    return cmd.createProcess().waitFor()
  }

  private fun unloadLaunchAgent(): Int {
    val cmd = GeneralCommandLine("launchctl", "unload", BRIDGE_SERVICE_PLIST_FILE.absolutePath)

    return cmd.createProcess().waitFor()
  }

  private fun isLaunchAgentLoaded(): Boolean {
    val cmd = GeneralCommandLine("launchctl", "list", BRIDGE_SERVICE_LABEL)
    val exitCode = cmd.createProcess().waitFor()
    return exitCode == 0
  }

  /**
   * Sets the executable bit for all users (ownerOnly is false) when it is missing.
   */
  private fun ensureServiceExecutable(serviceFile: File): Boolean {
    if (!serviceFile.exists()) {
      XCLog.LOG.warn("The service file does not exist: $serviceFile")
      return false
    }

    if (!serviceFile.canExecute()) {
      if (!serviceFile.setExecutable(true, false)) {
        XCLog.LOG.warn("Failed to set executable bit for $serviceFile")
        return false
      }
    }
    return true
  }

  /**
   * An existing plist is made owner-writable. For a new plist, only an existing parent directory
   * is checked, and the write that follows settles any other case.
   */
  private fun ensurePlistWritable(plistFile: File): Boolean {
    if (plistFile.exists()) {
      if (!plistFile.canWrite() && !plistFile.setWritable(true, true)) {
        XCLog.LOG.warn("Unable to set the plist file for Bridge service writeable: $plistFile")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }
    else {
      val plistDir = plistFile.getParentFile()
      if (plistDir.exists() && !plistDir.canWrite() && !plistDir.setWritable(true, true)) {
        XCLog.LOG.warn("Unable to set the folder ($plistDir) for launch agents writeable to write new plist file for Bridge service")
        delegate.onError(XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR)
        return false
      }
    }
    return true
  }

  /**
   * The UUID is the first argument to the service and also the key connectToEndpoint uses to look
   * up the endpoint. DYLD_FRAMEWORK_PATH gets Xcode's SharedFrameworks first and then each extra
   * path.
   */
  private fun launchService(extraSearchPaths: List<String>, extraArguments: List<String>): String {
    val uuid = UUID.randomUUID().toString()
    val commandLine = GeneralCommandLine(
      OCPathManager.getBinFile(servicePath).absolutePath,
      uuid,
    )
    commandLine.addParameters(extraArguments)

    val xcode = Xcode.getInstance()
    EnvironmentUtil.appendSearchPath(
      commandLine.environment,
      "DYLD_FRAMEWORK_PATH",
      xcode.getApplicationContentsSubFilePath("SharedFrameworks"),
    )

    for (searchPath in extraSearchPaths) {
      EnvironmentUtil.appendSearchPath(commandLine.environment, "DYLD_FRAMEWORK_PATH", searchPath)
    }

    xcode.applySystemVersionCompat(commandLine)

    serviceProcessHandler = OSProcessHandler.Silent(commandLine)

    // The listener is attached before startNotify, so no output or termination event is missed.
    serviceProcessHandler?.addProcessListener(XPCServiceConnectionLaunchServiceClosure2(this, extraSearchPaths, extraArguments))
    serviceProcessHandler?.startNotify()
    return uuid
  }

  fun establishConnection(
    extraSearchPaths: List<String>,
    extraArguments: List<String> = emptyList(),
    uuidOverride: String? = null,
  ) {
    // The latch is set before the pooled task starts, so waiters always watch this attempt. A
    // uuidOverride skips launching a process and connects to an endpoint registered under that
    // key.
    val started = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    this.connectLatch = started
    ApplicationManager.getApplication().executeOnPooledThread {
      connectSynchronously(uuidOverride, extraSearchPaths, extraArguments, started)
    }
  }

  @Throws(UnavailableException::class)
  private suspend fun awaitForConnection() {
    // Throws when no attempt was started, or when a process ended and cleared the latch.
    val connectFlow = connectLatch
      ?: throw UnavailableException("Cannot await the connection as not started establishing it")
    try {
      withTimeout(ESTABLISH_CONNECTION_TIMEOUT, XPCServiceConnectionAwaitForConnectionClosure2(connectFlow))
    }
    catch (e: TimeoutCancellationException) {
      throw UnavailableException("Failed waiting too long for the connection to be established")
    }
  }

  private fun connectToEndpoint(uuid: String): Boolean {
    // A NIL endpoint ends the process, and its termination listener then does the cleanup and any
    // restart.
    val client = invoke("BridgeClient", "new")
    val endpoint = invoke(client, "retrieveEndpointForKey:", nsString(uuid))
    invoke(client, "release")

    if (endpoint == ID.NIL) {
      XCLog.LOG.warn("Could not retrieve service endpoint for $servicePath")
      serviceProcessHandler?.destroyProcess()
      return false
    }

    connection = invoke(invoke("NSXPCConnection", "alloc"), "initWithListenerEndpoint:", endpoint)
    invoke(connection, "setRemoteObjectInterface:", delegate.getRemoteObjectInterface())
    invoke(connection, "resume")

    // The invalidation handler also ends the process, which moves all connection cleanup into the
    // termination listener.
    val invalidationHandlerCallback = MyCallback {
      XCLog.LOG.warn("$servicePath XPC connection invalidated")
      serviceProcessHandler?.destroyProcess()
    }
    // This callback is never removed, so it stays reachable for as long as the connection might
    // invoke it.
    callbackHolder.add(invalidationHandlerCallback)
    performWithCallback(getNextCallbackID(), invalidationHandlerCallback) {
      invoke(connection, "setInvalidationHandler:", it)
    }

    service = invoke(connection, "remoteObjectProxy")
    // The proxy is retained here and released by the termination listener.
    cfRetain(service)
    return true
  }

  /**
   * The function's return value is dropped, so callers pass results out through side effects such
   * as completing a future.
   */
  private fun <T> runInAutoreleasePool(function: () -> T) {
    val pool = NSAutoreleasePool()
    try {
      function()
    }
    finally {
      pool.drain()
    }
  }

  /**
   * function receives the native callback pointer to pass to the service. The reply completes
   * futureValue, which this coroutine awaits. Object results are mapped inside an autorelease pool
   * so autoreleased objects stay valid while mapping. On cancellation, the native callback is
   * cancelled before the exception is rethrown. The callback is always dropped from callbackHolder
   * at the end.
   */
  @Suppress("UNCHECKED_CAST")
  @Throws(UnavailableException::class)
  suspend fun <T> getValue(function: (Pointer) -> ID, mapper: Mapper<T>): T? {
    awaitForConnection()
    val futureValue = CompletableFuture<Any?>()

    // The native callback shape depends on the kind of value the mapper produces
    val callback: Callback? = when {
      // BoolMapper and LongMapper match by exact class, while ObjMapper1 to 3 also match subtypes.
      mapper::class.java == BoolMapper::class.java -> MyBoolCallback { futureValue.complete(it) }
      mapper::class.java == LongMapper::class.java -> MyLongCallback { futureValue.complete(it) }
      ObjMapper1::class.java.isAssignableFrom(mapper::class.java) -> MyIDCallback {
        runInAutoreleasePool {
          futureValue.complete((mapper as ObjMapper1<T>).map(it))
        }
      }
      ObjMapper2::class.java.isAssignableFrom(mapper::class.java) -> MyIDCallback2 { first, second ->
        runInAutoreleasePool {
          futureValue.complete((mapper as ObjMapper2<T>).map(first, second))
        }
      }
      ObjMapper3::class.java.isAssignableFrom(mapper::class.java) -> MyIDCallback3 { first, second, third ->
        runInAutoreleasePool {
          futureValue.complete((mapper as ObjMapper3<T>).map(first, second, third))
        }
      }
      else -> null
    }
    XCLog.LOG.assertTrue(callback != null)
    callbackHolder.add(callback!!)

    val callbackID = getNextCallbackID()

    return try {
      runInAutoreleasePool {
        performWithCallback(callbackID, callback) {
          function(it)
        }
      }
      val result = futureValue.await() as T?
      appendTrace(traceLogger, "Result: $result")
      result
    }
    catch (e: CancellationException) {
      cancel_callback(callbackID)
      throw e
    }
    finally {
      callbackHolder.remove(callback)
    }
  }

  @Throws(UnavailableException::class)
  suspend fun <T> getValue(mapper: Mapper<T>, selector: String, args: () -> Array<out Any>): T? =
    getValue({ callback -> invokeServiceWithAvailableConnection(selector, *args(), callback) }, mapper)

  @Throws(UnavailableException::class)
  suspend fun awaitForConnectionAndInvokeService(selector: String, args: Array<Any>): ID {
    awaitForConnection()
    return invokeServiceWithAvailableConnection(selector, *args)
  }

  /**
   * With tracing on, each ID argument is logged through its description and other values are
   * logged as they are.
   */
  fun invokeServiceWithAvailableConnection(selector: String, vararg args: Any): ID {
    XCLog.LOG.assertTrue(service != null, "Attempted to use an uninitialized connection")
    appendTrace(traceLogger, "Invoking selector: $selector")
    if (enableTracing?.invoke() == true) {
      args.forEach {
        appendTrace(
          traceLogger, "\t- " + if (it is ID) toStringViaUTF8(
            invoke(it, "description"),
          ) else it,
        )
      }
    }
    return invoke(service, selector, *args)
  }

  fun dumpTraceLogs() {
    synchronized(traceLogger) {
      if (traceLogger.isNotEmpty()) {
        XCLog.LOG.info("Collected tracing:\n" + traceLogger.joinToString(separator = "\n"))
        traceLogger.clear()
      }
    }
  }

  /**
   * Entries are stamped with milliseconds since the epoch.
   */
  private fun appendTrace(queue: Queue<String>, message: String) {
    if (enableTracing?.invoke() != true) {
      return
    }
    queue.add("${System.currentTimeMillis()} $message")
  }

  private fun getServiceBinary(connection: XPCServiceConnection): File =
    OCPathManager.getBinFile(connection.servicePath)

  private fun addAssociatedBundleIdentifiers(plist: Plist) {
    val mainBundleIdentifier = toStringViaUTF8(
      invoke(
        invoke("NSBundle", "mainBundle"),
        "bundleIdentifier",
      ),
    )
    // The host's bundle identifier is recorded only for a JetBrains product whose identifier does
    // not start with com.jetbrains.jbr.
    if (mainBundleIdentifier != null && !mainBundleIdentifier.startsWith("com.jetbrains.jbr") && PlatformUtils.isJetBrainsProduct()) {
      plist.setAttribute("AssociatedBundleIdentifiers", listOf(mainBundleIdentifier))
    }
  }

  private fun connectSynchronously(uuidOverride: String?,
                                   extraSearchPaths: List<String>,
                                   extraArguments: List<String>,
                                   started: MutableSharedFlow<Unit>) {
    // A class-wide lock serializes setup across all instances, because they share one agent plist
    // and label. An early return emits nothing and skips afterConnectAttempt, so waiters fail
    // after the timeout.
    synchronized(XPCServiceConnection::class.java) {
      if (!ensureBridgeServiceLoaded() || !ensureServiceExecutable(currentServiceFile)) {
        return
      }

      val uuid = uuidOverride ?: launchService(extraSearchPaths, extraArguments)

      val connected = connectToEndpoint(uuid)
      if (connected) {
        started.tryEmit(Unit)
      }
      delegate.afterConnectAttempt(connected)
    }
  }
}
