/*
 * Bridges app-extension debugging to a native Objective-C helper for one physical device or one
 * simulator, depending on which identifier the instance holds. Each request goes through getValue
 * with an ObjMapper that turns the native reply's IDs into Kotlin values plus an optional
 * AMDeviceException, which the caller then throws. launchOrAttachToHostApplication creates and
 * retains a native delegate whose four JNA callbacks forward XPC, pid-death, output and disconnect
 * events to the current observer. stopObservingExtensionsDTXEvents cancels and releases that
 * delegate, so it expects a prior launch. App icons are fetched through a per-device cache that is
 * handed this helper.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.Foundation.NSArray
import com.intellij.ui.mac.foundation.Foundation.NSData
import com.intellij.ui.mac.foundation.Foundation.getObjcClass
import com.intellij.ui.mac.foundation.Foundation.invoke
import com.intellij.ui.mac.foundation.Foundation.nsString
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.CocoaCommonBundle
import com.jetbrains.cidr.FoundationUtil.toStringViaUTF8Safe
import com.jetbrains.cidr.execution.AppExtensionDTXEventsObserver
import com.jetbrains.cidr.execution.JBDeviceFramework.Companion.getValue
import com.jetbrains.cidr.execution.JBDeviceFramework.Companion.invokeBlocking
import com.jetbrains.cidr.execution.JBDeviceFramework.Companion.isNilOrNo
import com.jetbrains.cidr.execution.JBDeviceIconsCache
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.deviceSupport.JBAppInfo
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import com.jetbrains.cidr.xcode.ObjMapper1
import com.jetbrains.cidr.xcode.ObjMapper2
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManagerEx
import com.sun.jna.Callback
import java.awt.Image
import java.util.concurrent.CancellationException
import javax.swing.Icon

/**
 * Only the companion factories can construct this, so one identifier is always null; if both are
 * null, the `!!` in the cache lookup throws NullPointerException during construction.
 */
class ExtensionsDebuggingHelper private constructor(deviceUUID: String?,
                                                    simulatorUDID: String?) {
    @Volatile
    private var myAppExtensionsDTXEventsObserver: AppExtensionDTXEventsObserver? = null

    /**
     * The cache is keyed by deviceUUID when present, otherwise by simulatorUDID.
     */
    private val myIconsCache: JBDeviceIconsCache = JBDeviceIconsCache.cacheForDevice((deviceUUID ?: simulatorUDID)!!)

    private val deviceUUID: String?
    private val simulatorUDID: String?

    @Volatile
    private var objcDelegate: ID? = null

    init {
        this.deviceUUID = deviceUUID
        this.simulatorUDID = simulatorUDID
    }

    /**
     * Passing null stops event forwarding, because every callback uses a safe call on this field.
     */
    fun setAppExtensionsDTXEventsObserver(observer: AppExtensionDTXEventsObserver?) {
        myAppExtensionsDTXEventsObserver = observer
    }

    suspend fun fetchIconImageForBundle(appInfo: HostApplicationInfo): Image? {
        // A non-null deviceUUID selects the device path; otherwise the simulator path is used.
        return if (deviceUUID != null) {
            fetchIconImageForBundleFromDevice(appInfo)
        } else {
            fetchIconImageForBundleFromSimulator(appInfo)
        }
    }

    private suspend fun fetchIconImageForBundleFromSimulator(appInfo: HostApplicationInfo): Image? {
        // The simulator reply carries only image data, so a nil or NO reply yields null instead of
        // an error.
        return getValue(ObjMapper1 { imageId: ID ->
            if (isNilOrNo(imageId)) null else NSData(imageId).createImageFromBytes()
        }, "fetchIconForApplicationAtPath:reply:") { arrayOf(nsString(appInfo.installedPath)) }
    }

    private suspend fun fetchIconImageForBundleFromDevice(appInfo: HostApplicationInfo): Image? {
        // The device reply carries both image data and an error. When the error is set, it is
        // thrown and any decoded image is discarded.
        val (image, error) = getValue(ObjMapper2 { imageId: ID, errorId: ID ->
            val icon = if (isNilOrNo(imageId)) null else NSData(imageId).createImageFromBytes()
            val err = if (isNilOrNo(errorId)) null else AMDeviceException(errorId)
            Pair(icon, err)
        }, "fetchIconForApplication:fromDevice:reply:") { arrayOf(nsString(appInfo.bundleId), nsString(deviceUUID)) }
        if (error != null) {
            throw error
        }
        return image
    }

    /**
     * Never propagates failures: cancellation is dropped silently and any other exception is only
     * logged, so callers cannot tell whether the icon was fetched.
     */
    suspend fun fetchOrCacheAppIcon(appInfo: HostApplicationInfo, forceFetch: Boolean) {
        try {
            myIconsCache.fetchOrCache(this, appInfo, forceFetch)
        } catch (ignored: CancellationException) {
            // cancellation is not reported
        } catch (e: Exception) {
            OCDeviceLog.LOG.warn("Failed to obtain apps icon", e)
        }
    }

    fun getCachedIcon(bundleId: String): Icon {
        return myIconsCache.getCachedIcon(bundleId)
    }

    @Throws(AMDeviceException::class)
    private suspend fun getVisibleInstalledApplications(): List<HostApplicationInfo> {
        // Entries for which JBAppInfo.create returns null are dropped before the error check.
        val (infoList, error) = getValue(ObjMapper2 { arrayId: ID, errorId: ID ->
            val infoItemsList = NSArray(arrayId).list.mapNotNull {
                JBAppInfo.create(it as ID)
            }
            val err = if (isNilOrNo(errorId)) null else AMDeviceException(errorId)
            Pair(infoItemsList, err)
        }, "getInstalledApplicationsOnDevice:orSimulator:reply:") { arrayOf(nsString(deviceUUID), nsString(simulatorUDID)) }
        if (error != null) {
            throw error
        }

        // Hidden apps are removed before conversion, so they never reach callers.
        return infoList
            .filter { appInfo -> !appInfo.isHidden }
            .map { appInfo -> HostApplicationInfo.create(appInfo) }
    }

    @Throws(AMDeviceException::class)
    suspend fun getInstalledApplications(platformFamilyIdentifier: String): List<HostApplicationInfo> {
        val sentinelHostApps: List<HostApplicationInfo> = XcodeExtensionsManagerEx.getInstance().getSentinelHostAppsInfoList(platformFamilyIdentifier)
        // Visible installed apps come first, followed by the sentinel host apps for the platform
        // family.
        return getVisibleInstalledApplications() + sentinelHostApps
    }

    @Throws(AMDeviceException::class)
    suspend fun launchOrAttachToHostApplication(appExtensionsDebugInfo: AppExtensionsDebugInfo, shouldRestartHostApp: Boolean, postLaunchAction: String?): Int {
        // The reply's number object is read through intValue; the pid is validated only after any
        // native error has been thrown.
        val (pidJ  , error) = getValue(ObjMapper2 { numberId: ID, errorId: ID ->
            val pid = invoke(numberId, "intValue").toInt()
            val err = if (isNilOrNo(errorId)) null else AMDeviceException(errorId)
            Pair(pid, err)
        }, "launchOrAttachToHostApplicationOnDevice:orSimulator:shouldRestartHostApp:appExtensionsDebugInfo:postLaunchAction:delegate:reply:") {
            // The delegate is created inside the argument lambda, so it is retained and stored
            // before the native call receives it.
            val delegate = createObjcDelegate()

            // retained here, released in stopObservingExtensionsDTXEvents
            objcDelegate = invoke(delegate, "retain")

            arrayOf(
                    nsString(deviceUUID),
                    nsString(simulatorUDID),
                    shouldRestartHostApp,
                    appExtensionsDebugInfo.toObjcObject(),
                    nsString(postLaunchAction),
                    delegate
            )
        }

        if (error != null) {
            throw error
        }

        // A pid of zero or below is rejected even when no error came back. For example, a reply of
        // pid 0 with a nil error raises the invalid-pid AMDeviceException.
        if (pidJ.toInt() <= 0) {
            throw AMDeviceException(CocoaCommonBundle.message("dialog.message.failed.to.start.host.application.invalid.pid.received"))
        }

        return pidJ.toInt()
    }

    /**
     * JNA calls the single method of each Callback object. These objects are kept in fields so
     * they stay reachable while native code holds them.
     */
    private val myXpcObservedCallback: Callback = object : Callback {
        @Suppress("unused")
        fun callback(bundleId: ID, pid: Int, requestedByPID: Int, options: ID) {
            // Every Throwable is caught and logged so nothing propagates back into native code. A
            // bundle ID that cannot be converted to a string is skipped.
            try {
                val bundleIdStr = bundleId.toStringViaUTF8Safe()
                if (bundleIdStr != null) {
                    myAppExtensionsDTXEventsObserver?.onXpcServiceObserved(bundleIdStr, pid, requestedByPID)
                }
            } catch (t : Throwable) {
                OCDeviceLog.LOG.warn(t)
            }
        }
    }

    @Suppress("unused")
    private val myPidDiedCallback: Callback = object : Callback {
        fun callback(pid: Int) {
            try {
                // Forwards the native pid-death notice unchanged to the observer, if one is set.
                myAppExtensionsDTXEventsObserver?.onPidDied(pid)
            } catch (t : Throwable) {
                OCDeviceLog.LOG.warn(t)
            }
        }
    }

    @Suppress("unused")
    private val myOutputReceivedCallback: Callback = object : Callback {
        fun callback(text: ID, pid: Int) {
            try {
                val outputStr = text.toStringViaUTF8Safe()
                // Logged before the null check, so output that cannot be converted still leaves a
                // debug trace with its pid.
                OCDeviceLog.LOG.debug("Received output from extension XPC (pid $pid): $outputStr")
                if (outputStr != null) {
                    myAppExtensionsDTXEventsObserver?.onOutputReceived(outputStr, pid)
                }
            } catch (t : Throwable) {
                OCDeviceLog.LOG.warn(t)
            }
        }
    }

    @Suppress("unused")
    private val myOnInstrumentsServiceDisconnectCallback: Callback = object : Callback {
        fun callback() {
            try {
                // Carries no arguments; it only tells the observer that the instruments service
                // connection ended.
                myAppExtensionsDTXEventsObserver?.onInstrumentsServiceDisconnect()
            } catch (t : Throwable) {
                OCDeviceLog.LOG.warn(t)
            }
        }
    }

    private fun createObjcDelegate(): ID {
        val delegateClass = getObjcClass("JBExtensionDebuggingDelegate")
        // The callback arguments follow the order of the selector's parts: XPC observed, pid died,
        // output received, instruments disconnect.
        return invoke(
            delegateClass, "delegateWithXpcServiceObservedCallback:pidDiedCallback:outputReceivedCallback:instrumentsServiceDisconnectCallback:",
            myXpcObservedCallback,
            myPidDiedCallback,
            myOutputReceivedCallback,
            myOnInstrumentsServiceDisconnectCallback)
    }

    @Throws(AMDeviceException::class)
    fun stopObservingExtensionsDTXEvents(appExtensionsDebugInfo: AppExtensionsDebugInfo, hostApplicationPid: Int, shouldKillHostApp: Boolean, postLaunchAction: String?) {
        // Callbacks are cancelled before the retain taken at launch is released.
        invoke(objcDelegate, "cancelAllCallbacks")
        invoke(objcDelegate, "release")

        // The pool collects objects autoreleased while the arguments are built and the blocking
        // call runs, and finally drains it even when invokeBlocking throws.
        val pool = Foundation.NSAutoreleasePool()
        try {
            invokeBlocking("stopObservingOnDevice:orSimulator:shouldKillHostApp:hostAppPid:appExtensionsDebugInfo:postLaunchAction:",
                nsString(deviceUUID), nsString(simulatorUDID), shouldKillHostApp, hostApplicationPid,
                appExtensionsDebugInfo.toObjcObject(), nsString(postLaunchAction))
        } finally {
            pool.drain()
        }
    }

    companion object {
        /**
         * Creates a helper bound to a physical device; the simulator identifier stays null.
         */
        @JvmStatic
        fun forDevice(deviceUUID: String?): ExtensionsDebuggingHelper {
            return ExtensionsDebuggingHelper(deviceUUID, null)
        }

        /**
         * Creates a helper bound to a simulator; deviceUUID stays null, so icon fetches take the
         * simulator path.
         */
        @JvmStatic
        fun forSimulator(simulatorUDID: String?): ExtensionsDebuggingHelper {
            return ExtensionsDebuggingHelper(null, simulatorUDID)
        }
    }
}
