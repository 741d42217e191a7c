/*
 * Manages a connection to the JBDevice XPC service and exposes static helpers that send selector
 * calls to it. Construction checks that Xcode is installed, loads the native JBDevice framework
 * through JNA, creates a service delegate and opens the XPC connection with Xcode framework search
 * paths. Failures are stored in `error` instead of being thrown. After a successful connect, the
 * delegate registers the client and sends the device-support directories and the Xcode base path.
 * The companion gets the application-level service instance and calls it in suspending, blocking,
 * timed or progress-tracked form.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.intellij.util.ArrayUtil
import com.jetbrains.apple.sdk.CidrNativeLibraryPaths
import com.jetbrains.cidr.CocoaCommonBundle
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.xcode.Mapper
import com.jetbrains.cidr.xcode.XPCServiceConnection
import com.jetbrains.cidr.xcode.XPCServiceConnectionDelegate
import com.jetbrains.cidr.xcode.XPCServiceConnectionError
import com.jetbrains.cidr.xcode.Xcode
import com.sun.jna.NativeLibrary
import java.io.File
import java.util.ArrayList
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class JBDeviceFramework {
  /**
   * This is set only when the native framework loaded. If it stays null, afterConnectAttempt skips
   * the setClient: call.
   */
  private var serviceDelegate: ID? = null

  /**
   * Property initializers run before the init block, so this connection already exists when
   * initialize calls establishConnection. The trailing lambda is true when debug logging is on or
   * the build is EAP.
   */
  @JvmField
  val xpcServiceConnection: XPCServiceConnection = XPCServiceConnection(
      "JBDevice.framework/Versions/A/Resources/JBDeviceService",
      createConnectionDelegate(),
  ) { OCDeviceLog.LOG.isDebugEnabled || ApplicationManager.getApplication().isEAP }

  /**
   * Only this class writes it: initialize sets it on load failures and onError sets it on
   * connection failures. It is volatile so that a write made on one thread is seen by readers on
   * other threads.
   */
  @Volatile
  var error: JBDeviceFrameworkError = JBDeviceFrameworkError.NO_ERROR
    private set

  init {
    initialize()
  }

  /**
   * Order matters here: the service delegate and the libObjCHelper path are set before
   * establishConnection. This lets the connect callback and the bridge find them ready. If Xcode
   * is missing, nothing is loaded and no connection is attempted.
   */
  private fun initialize() {
    val xcode = Xcode.getInstance()
    if (!xcode.isInstalled) {
      error = JBDeviceFrameworkError.XCODE_NOT_FOUND
      return
    }
    var isFrameworkLoaded: Boolean
    try {
      NativeLibrary.getInstance(
          OCPathManager.getBinFile("JBDevice.framework/Versions/A/JBDevice").absolutePath)
      isFrameworkLoaded = true
    }
    catch (e: UnsatisfiedLinkError) {
      val application = ApplicationManager.getApplication()
      // In unit-test or headless mode, a missing framework is logged as a warning rather than an
      // error.
      if (application.isUnitTestMode || application.isHeadlessEnvironment) {
        OCDeviceLog.LOG.warn("JBDevice framework was not loaded: " + e.message)
      }
      else {
        OCDeviceLog.LOG.error("JBDevice framework was not loaded: " + e.message)
      }
      error = JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR
      isFrameworkLoaded = false
    }
    if (isFrameworkLoaded) {
      serviceDelegate = AMDeviceManager.getInstance().createServiceDelegate()
      val privateFrameworkPaths = listOf(
          xcode.getSubFilePath("Platforms/MacOSX.platform/Developer/Library/Frameworks"),
          xcode.getApplicationContentsSubFilePath("PlugIns/Xcode3Core.ideplugin/Contents/Frameworks"),
          xcode.getApplicationContentsSubFilePath("Frameworks"),
          xcode.getApplicationContentsSubFilePath("PlugIns")
      )
      // This path is assigned before the connection is made, not after.
      CidrNativeLibraryPaths.libObjCHelper.path = OCPathManager.getBinFile("libObjCHelper.dylib").absolutePath
      xpcServiceConnection.establishConnection(privateFrameworkPaths)
    }
  }

  private fun createConnectionDelegate(): XPCServiceConnectionDelegate {
    return object : XPCServiceConnectionDelegate {
      override fun afterConnectAttempt(succeeded: Boolean) {
        // A failed attempt sends nothing. Errors reach this class only through onError.
        if (!succeeded) return
        val serviceDelegate = serviceDelegate
        if (serviceDelegate != null) {
          // setClient: is sent before the initialize call, so the service already has its client
          // when it receives the directories.
          xpcServiceConnection.invokeServiceWithAvailableConnection("setClient:", serviceDelegate)
        }
        xpcServiceConnection.invokeServiceWithAvailableConnection(
            "initializeWithDeviceSupportDirs:developerDir:",
            createDeviceSupportDirs(), Foundation.nsString(Xcode.getInstance().basePath))
      }

      override fun onError(connectionError: XPCServiceConnectionError) {
        // The when is exhaustive over the enum, so a new XPCServiceConnectionError constant needs
        // its own branch here.
        this@JBDeviceFramework.error = when (connectionError) {
          XPCServiceConnectionError.SERVICE_FILE_ERROR -> JBDeviceFrameworkError.JB_DEVICE_SERVICE_FILE_ERROR
          XPCServiceConnectionError.BRIDGE_SERVICE_FILE_ERROR -> JBDeviceFrameworkError.BRIDGE_SERVICE_FILE_ERROR
          XPCServiceConnectionError.BRIDGE_SERVICE_PLIST_FILE_ERROR -> JBDeviceFrameworkError.BRIDGE_SERVICE_PLIST_FILE_ERROR
        }
      }

      override fun onDisconnect() = Unit
      override fun getRemoteObjectInterface() = Foundation.invoke("JBDeviceServiceInterfaces", "serviceInterface")
    }
  }

  /**
   * Builds an NSDictionary that maps each device type's nativeType to the absolute path of its
   * system device-support directory under the Xcode base file. The directory name is the second
   * element of the returned pair. Types with a null nativeType are skipped. Keys and values are
   * added in parallel, so index i of both lists belongs to one type.
   */
  private fun createDeviceSupportDirs(): ID {
    val deviceTypes = ArrayList<String>()
    val dirs = ArrayList<String>()
    for (type in AMDevice.Type.entries) {
      if (null != type.nativeType) {
        deviceTypes.add(type.nativeType!!)
        val deviceSupportDirs = AMDeviceManager.getUserAndSystemDeviceSupportDirectoryNames(type)
        val systemDir = File(Xcode.getInstance().baseFile, deviceSupportDirs.second)
        dirs.add(systemDir.absolutePath)
      }
    }
    return Foundation.createDict(ArrayUtil.toStringArray(deviceTypes), ArrayUtil.toStringArray(dirs))
  }

  companion object {
    /**
     * Gets a value from the JBDevice service in a background coroutine while tracking the given progress indicator.
     */
    @JvmStatic
    fun <T> getValueWithProgress(
      progressIndicator: ProgressIndicator,
      mapper: Mapper<T>,
      selector: String,
      vararg args: Any
    ): T {
      // The request runs on GlobalScope, and runBlocking waits for it while watching the progress
      // indicator.
      val job = GlobalScope.async(block = JBDeviceFrameworkCompanionGetValueWithProgressJobClosure(mapper, selector, args))
      return runBlocking(block = JBDeviceFrameworkCompanionGetValueWithProgressClosure(job, progressIndicator))
    }

    @JvmStatic
    @Throws(AMDeviceException::class)
    fun <T> getValue(mapper: Mapper<T>, timeoutSeconds: Int, selector: String, vararg args: Any): T {
      try {
        return runBlocking {
          // A value of 0 disables the timeout. A negative value makes withTimeout fail at once
          // with TimeoutCancellationException, which is then reported as the timeout
          // AMDeviceException below.
          if (timeoutSeconds == 0) {
            // No timeout
            instance.xpcServiceConnection.getValue(mapper, selector) { args } as T
          }
          else {
            withTimeout(timeoutSeconds.toDuration(DurationUnit.SECONDS)) {
              instance.xpcServiceConnection.getValue(mapper, selector) { args } as T
            }
          }
        }
      }
      catch (e: TimeoutCancellationException) {
        // Both failure kinds are wrapped in AMDeviceException with a localized message, so Java
        // callers handle a single checked type.
        throw AMDeviceException(CocoaCommonBundle.message("dialog.message.timeout.when.communication.with.device"), e)
      }
      catch (e: XPCServiceConnection.UnavailableException) {
        throw AMDeviceException(CocoaCommonBundle.message("dialog.message.error.when.communication.with.device"), e)
      }
    }

    /**
     * This suspending variant does not wrap anything: a TimeoutCancellationException reaches the
     * caller as is.
     */
    suspend fun <T> getValue(mapper: Mapper<T>, timeout: Duration, selector: String, args: () -> Array<out Any>): T {
      return withTimeout(timeout) { getValue(mapper, selector, args) }
    }

    suspend fun <T> getValue(mapper: Mapper<T>, selector: String, args: () -> Array<out Any>): T {
      return instance.xpcServiceConnection.getValue(mapper, selector, args) as T
    }

    /**
     * Calls service with selector and arguments and doesn't handle reply in any way
     */
    @JvmStatic
    @Throws(XPCServiceConnection.UnavailableException::class)
    suspend fun invoke(selector: String, args: Array<Any>): ID? {
      return instance.xpcServiceConnection.awaitForConnectionAndInvokeService(selector, args)
    }

    /**
     * Calls service with selector and arguments and gets reply synchronously. This method blocks
     * the thread until the reply is ready.
     */
    @JvmStatic
    @Throws(XPCServiceConnection.UnavailableException::class)
    fun invokeBlocking(selector: String, vararg args: Any): ID {
      // Blocks the calling thread until the service replies.
      return runBlocking(block = JBDeviceFrameworkCompanionInvokeBlockingClosure(selector, args))
    }

    @JvmStatic
    fun isNilOrNo(okValue: ID?): Boolean {
      // Treats a null reference, the nil ID or a zero value (an Objective-C NO) as failure.
      return okValue == null || okValue == ID.NIL || okValue.toInt() == 0
    }

    @JvmStatic
    val instance: JBDeviceFramework
      get() {
        val application = ApplicationManager.getApplication()
        // Looked up from the application service container on every access, so the instance is
        // shared application-wide and created on first request.
        return application.getService(JBDeviceFramework::class.java)
      }

    @JvmStatic
    fun dumpTraceLogs() {
      instance.xpcServiceConnection.dumpTraceLogs()
    }
  }
}
