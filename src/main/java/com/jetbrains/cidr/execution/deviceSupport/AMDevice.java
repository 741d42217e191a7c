/*
 * Wraps a retained Objective-C device-info object and exposes its properties and device operations
 * to Java. Property getters send a selector straight to that object and convert the NSString
 * reply. Operations send a selector with the device UUID through JBDeviceFramework's getValue or
 * invokeBlocking. A mapper turns the reply objects into a Java value plus an optional
 * AMDeviceException, which is then thrown. Each native call here runs inside an NSAutoreleasePool
 * drained in finally, and equality and hashing rely only on the device identifier.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.Foundation.NSDictionary;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.xcode.BoolMapper;
import com.jetbrains.cidr.xcode.LongMapper;
import com.jetbrains.cidr.xcode.ObjMapper2;
import com.sun.jna.Callback;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.ui.mac.foundation.Foundation.toStringViaUTF8;
import static com.jetbrains.cidr.FoundationUtil.mapNotNullNSArray;
import static com.jetbrains.cidr.execution.JBDeviceFramework.getValue;
import static com.jetbrains.cidr.execution.JBDeviceFramework.getValueWithProgress;
import static com.jetbrains.cidr.execution.JBDeviceFramework.invokeBlocking;
import static com.jetbrains.cidr.execution.JBDeviceFramework.isNilOrNo;
import static com.jetbrains.cidr.xcode.XPCServiceConnectionKt.ObjMapper2;
import static com.jetbrains.cidr.xcode.XPCServiceConnectionKt.ObjMapper3;

public class AMDevice {
    private volatile ID myJbDeviceInfo; // retained ObjC device info object, released in finalize()

    private final boolean myVisible;
    private final AMDevicePairingStatus myPairingStatus;

    /**
     * Builds an autoreleased AppCodeInstallationDelegate that calls statusCallback on each status
     * update; because it is autoreleased it is freed when the enclosing pool drains, so
     * installAppBundle creates it inside its own pool, which it drains only after the blocking
     * call returns.
     */
    private static @NotNull ID createAppInstallationDelegate(@NotNull Callback statusCallback) {
        return Foundation.invoke(
                Foundation.invoke(
                        Foundation.invoke(
                                Foundation.getObjcClass("AppCodeInstallationDelegate"),
                                "alloc"),
                        "initWithStatusUpdatedCallback:", statusCallback),
                "autorelease");
    }

    /**
     * Each status update first ends the current stage as successful, with percentComplete scaled
     * to a fraction (40 becomes 0.4), then begins a new stage named by the status string, so
     * stages follow one another back to back.
     */
    private static @NotNull Callback createStatusUpdateCallback(final @NotNull AMDeviceProgressListener listener) {
        return new Callback() {
            public void callback(ID status, int percentComplete) {
                listener.endStage(true, percentComplete / 100.0);
                @NlsSafe String s = Foundation.toStringViaUTF8(status);
                listener.beginStage(s);
            }
        };
    }

    /**
     * Concurrent so getDeviceType can record names from any thread; add returns true only for a
     * name not seen before, which limits the warning to once per unknown type.
     */
    private static final Set<String> UNKNOWN_DEVICE_TYPES = ConcurrentCollectionFactory.createConcurrentSet();

    /**
     * Any type string that no Type constant matches falls back to IPHONE instead of returning
     * null.
     */
    public Type getDeviceType() {
        String type = getType();
        Type result = Type.getType(type);
        if (result != null) {
            return result;
        }

        // warn only once per unknown type
        if (UNKNOWN_DEVICE_TYPES.add(type)) {
            OCDeviceLog.LOG.warn("Unknown device type '" + type + "'. Treating as 'iPhone'");
        }
        return Type.IPHONE;
    }

    /**
     * Device families keyed by the native type string the device info reports; IOS_ANY has a null
     * native name, so Type.getType never returns it.
     */
    public enum Type {
        IPHONE("iPhone"),
        IPAD("iPad"),
        IOS_ANY(null),
        TV("appleTV"),
        WATCH("appleWatch"),
        VISION("realityDevice");

        // Maps type names reported by non-CoreDevice devices to the native type names used here
        private static final Map<String, String> AMDEVICE_TYPE_MAP = Map.of(
                "AppleTV", "appleTV",
                "Watch", "appleWatch");

        private final @Nullable @NonNls String nativeType;

        Type(@Nullable @NonNls String type) {
            nativeType = type;
        }

        /**
         * IOS_ANY counts as iOS together with phones and tablets; TV, WATCH and VISION do not.
         */
        public boolean isIOS() {
            return this == IPHONE || this == IPAD || this == IOS_ANY;
        }
        public boolean isTv() {
            return this == TV;
        }
        public boolean isWatch() {
            return this == WATCH;
        }

        public @Nullable @NonNls String getNativeType() {
            return nativeType;
        }

        /**
         * Linear search over the constants comparing the given name with each native name, null
         * when none matches; "appleTV" yields TV but "AppleTV" yields null, which is why getType
         * translates names first for non-CoreDevice devices.
         */
        public static @Nullable Type getType(final @NotNull String nativeType) {
            return ContainerUtil.find(values(), type -> nativeType.equals(type.getNativeType()));
        }
    }

    /**
     * Retains the object so it stays valid after the caller's autorelease pool drains; the
     * matching release is sent in finalize.
     */
    public AMDevice(final ID jbDeviceInfo, final boolean visible, final AMDevicePairingStatus pairingStatus) {
        myJbDeviceInfo = Foundation.invoke(jbDeviceInfo, "retain");
        myVisible = visible;
        myPairingStatus = pairingStatus;
    }

    public @Nullable @NlsSafe String getOSVersion() {
        return getDeviceInfoProperty("osVersion");
    }

    public String getProductType() {
        return getDeviceInfoProperty("productType");
    }

    public @NlsSafe String getName() {
        return getDeviceInfoProperty("name");
    }

    /**
     * For non-CoreDevice devices, names in AMDEVICE_TYPE_MAP are translated ("Watch" becomes
     * "appleWatch") and other names pass through unchanged, so Type.getType can match the result.
     */
    public String getType() {
        String result = getDeviceInfoProperty("type");
        if (!isCoreDevice()) {
            result = Type.AMDEVICE_TYPE_MAP.getOrDefault(result, result);
        }
        return result;
    }

    public String getModelNumber() {
        return getDeviceInfoProperty("modelNumber");
    }

    @Deprecated(forRemoval = true)
    public String getSerialNumber() {
        return getDeviceInfoProperty("serialNumber");
    }

    @Deprecated(forRemoval = true)
    public ID getSerialNumberNSString() {
        return Foundation.invoke(myJbDeviceInfo, "serialNumber");
    }

    public String getDeviceUUID() {
        return getDeviceInfoProperty("uuid");
    }

    public ID getDeviceUUIDAsNSString() {
        // Returns the raw NSString without conversion; the operations below pass it straight as
        // the device argument of their native selectors.
        return Foundation.invoke(myJbDeviceInfo, "uuid");
    }

    public String getDeviceIdentifier() {
        return getDeviceInfoProperty("deviceIdentifier");
    }

    public @Nullable String getCpuArchitecture() {
        return getDeviceInfoProperty("cpuArchitecture");
    }

    public @Nullable String getBuildVersion() {
        return getDeviceInfoProperty("buildVersion");
    }

    public @Nullable String getProductVersion() {
        return getDeviceInfoProperty("productVersion");
    }

    public boolean isVisible() {
        return myVisible;
    }

    public boolean isPaired() {
        return myPairingStatus.isPaired();
    }

    public boolean getUserRefusedPairing() {
        return myPairingStatus.getUserRefusedPairing();
    }

    public boolean hasUsbConnection() {
        // The native BOOL reply is read as a byte, and any nonzero value means true.
        return Foundation.invoke(myJbDeviceInfo, "hasUsbConnection").byteValue() != 0;
    }

    public boolean isCoreDevice() {
        return Foundation.invoke(myJbDeviceInfo, "isCoreDevice").byteValue() != 0;
    }

    /**
     * Sends the property name as a selector to the device info and converts the reply to a Java
     * string; a RuntimeException from the call is logged and turned into null, and the pool is
     * drained in every case so temporaries from the call are released.
     */
    private @Nullable String getDeviceInfoProperty(final @NonNls @NotNull String deviceInfoPropertyName) {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            final ID propertyValue = Foundation.invoke(myJbDeviceInfo, deviceInfoPropertyName);
            return Foundation.toStringViaUTF8(propertyValue);
        } catch (RuntimeException e) {
            OCDeviceLog.LOG.warn(e);
            return null;
        } finally {
            pool.drain();
        }
    }

    /**
     * Installs the bundle at path on this device, forwarding stage progress to listener, and
     * returns the installed app path and its data container.
     */
    public AppInstallationResult installAppBundle(
            final @NonNls @NotNull String path,
            final AMDeviceProgressListener listener) throws AMDeviceException {
        // Local holder for the three mapped reply values, built while the pool is still open.
        record TemporaryResult(@Nullable String appPath, @Nullable String appDataContainer, @Nullable AMDeviceException exception) {
        }

        final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            ID delegate = createAppInstallationDelegate(createStatusUpdateCallback(listener));

            // The error comes from toDeviceException with appPath as the result, so a nil appPath
            // without an error also becomes an exception.
            TemporaryResult value = getValue(
                    ObjMapper3((appPath, appDataContainer, exception) ->
                            new TemporaryResult(
                                    Foundation.toStringViaUTF8(appPath),
                                    Foundation.toStringViaUTF8(appDataContainer),
                                    toDeviceException(appPath, exception))
                    ),
                    0, "installAppBundle:onDevice:delegate:reply:", Foundation.nsString(path), getDeviceUUIDAsNSString(), delegate);

            if (value.exception != null) throw value.exception;

            // A nil appPath has already been thrown as an exception above, so in practice
            // requireNonNull only guards the data container.
            return new AppInstallationResult(
                    Objects.requireNonNull(value.appPath),
                    Objects.requireNonNull(value.appDataContainer));
        } finally {
            pool.drain();
        }
    }

    /**
     * Copies a local directory into the sandbox of the app with bundleId and returns the path from
     * the reply; only a non-nil error fails here, so a nil path is returned as null.
     */
    public String transferDirectoryToApplicationSandbox(
            final @NonNls @NotNull String path,
            final @NonNls @NotNull String pathOnDevice,
            final @NonNls @NotNull String bundleId) throws AMDeviceException {
        final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            Pair<String, AMDeviceException> value = getValue(
                    ObjMapper2((pth, ex) ->
                            Pair.create(
                                    Foundation.toStringViaUTF8(pth),
                                    isNilOrNo(ex) ? null : new AMDeviceException(ex))
                    ),
                    0, "transferOnDevice:path:pathOnDevice:toSandboxOfApplicationWithIdentifier:reply:",
                    getDeviceUUIDAsNSString(), Foundation.nsString(path), Foundation.nsString(pathOnDevice), Foundation.nsString(bundleId));

            if (value.second != null) throw value.second;

            return value.first;
        } finally {
            pool.drain();
        }
    }

    /**
     * Mapper whose only value is the failure computed by toDeviceException, for replies that carry
     * no other data.
     */
    private static @NotNull ObjMapper2<AMDeviceException> getExceptionMapper() {
        return ObjMapper2((ret, err) -> toDeviceException(ret, err));
    }

    /**
     * A non-nil error takes priority; otherwise a nil or NO result becomes a generic unknown-error
     * exception, and only a non-nil, non-NO result with no error gives null.
     */
    private static @Nullable AMDeviceException toDeviceException(final ID ret, final ID err) {
        if (!isNilOrNo(err)) {
            return new AMDeviceException(err);
        } else if (isNilOrNo(ret)) {
            return new AMDeviceException(CocoaCommonBundle.message("dialog.message.unknown.error"));
        } else {
            return null;
        }
    }

    /**
     * Copies a file from the container of the app with bundleId to pathOnMac, optionally deleting
     * it on the device; any failure from toDeviceException is thrown.
     */
    public void downloadFile(
            final @NotNull String pathOnDevice,
            final @NotNull String pathOnMac,
            final boolean removeOnDevice,
            final @NotNull String bundleId) throws AMDeviceException {
        final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();

        try {
            AMDeviceException e = getValue(getExceptionMapper(), 0,
                    "downloadFromDevice:file:toPath:fromContainerWithIdentifier:removeOnDevice:reply:",
                    getDeviceUUIDAsNSString(), Foundation.nsString(pathOnDevice), Foundation.nsString(pathOnMac), Foundation.nsString(bundleId), removeOnDevice);
            if (e != null) throw e;
        } finally {
            pool.drain();
        }
    }

    /**
     * Lists running processes, building one ProcessInfo per reply dictionary; mapNotNullNSArray
     * leaves out entries the lambda maps to null.
     */
    public @NotNull List<ProcessInfo> getRunningProcesses() throws AMDeviceException {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            Pair<List<ProcessInfo>, AMDeviceException> value = getValue(
                    ObjMapper2(((procs, err) -> Pair.create(
                            mapNotNullNSArray(procs, proc -> {
                                NSDictionary infoDict = new NSDictionary(proc);
                                final int pid = Foundation.invoke(infoDict.get("pid"), "intValue").intValue();
                                final String processName = toStringViaUTF8(infoDict.get("name"));
                                // A missing realAppName becomes the empty string, so appName is
                                // never null.
                                final String appName = StringUtil.notNullize(toStringViaUTF8(infoDict.get("realAppName")));
                                // Entries with pid 0 or without a name are dropped; appName fills
                                // both the app-name and last ProcessInfo fields.
                                return pid == 0 || processName == null ? null : new ProcessInfo(pid, appName, processName, "", appName);
                            }),
                            isNilOrNo(err) ? null : new AMDeviceException(err)))),
                    10,
                    "runningProcessesOnDevice:reply:", getDeviceUUIDAsNSString());

            if (value.second != null) throw value.second;

            return value.first;
        } finally {
            pool.drain();
        }
    }

    /**
     * Starts a debugserver on the device and returns its port with the command string from the
     * reply; a nil or NO port, or a non-nil error, is thrown as an exception.
     */
    public @NotNull Pair<Integer, String> startDebugserver() throws AMDeviceException {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            Trinity<Integer, String, AMDeviceException> value = getValue(
                    ObjMapper3((port, cmd, exception) -> Trinity.create(
                            Foundation.invoke(port, "intValue").intValue(),
                            Foundation.toStringViaUTF8(cmd),
                            toDeviceException(port, exception))),
                    35,
                    "startDebugServerOnDevice:reply:", getDeviceUUIDAsNSString());

            if (value.third != null) throw value.third;

            return Pair.create(value.first, value.second);
        } finally {
            pool.drain();
        }
    }

    public void simulateLocation(final double latitude, final double longitude) {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            invokeBlocking(
                    "locationSimulationOnDevice:setLatitude:longitude:",
                    getDeviceUUIDAsNSString(), latitude, longitude);
        } finally {
            pool.drain();
        }
    }

    public void stopLocationSimulation() {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            invokeBlocking(
                    "stopLocationSimulationOnDevice:",
                    getDeviceUUIDAsNSString());
       } finally {
           pool.drain();
       }
    }

    /**
     * Sends the stop request with debugServerID and checks no result.
     */
    public void stopDebugserver(final int debugServerID) {
        invokeBlocking("stopDebugServerOnDevice:debugServerId:", getDeviceUUIDAsNSString(), debugServerID);
    }

    /**
     * A failed query is logged and reported as locked, so a query error never reports the device
     * as unlocked.
     */
    public boolean isLocked() {
        try {
            return queryBoolean("isDeviceLocked:reply:", 1);
        } catch (AMDeviceException e) {
            OCDeviceLog.LOG.warn(e);
            return true;
        }
    }

    public boolean isPasscodeLocked() throws AMDeviceException {
        return queryBoolean("isPasscodeLocked:reply:", 1);
    }

    public void lock() throws AMDeviceException {
        lock(false);
    }

    /**
     * A NO reply is thrown as AMDeviceBusyException rather than returned; ignoreExistingLock is
     * passed to the native call unchanged.
     */
    public void lock(boolean ignoreExistingLock) throws AMDeviceException {
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();

        try {
            final Boolean result = getValue(BoolMapper.INSTANCE, 1, "lockDevice:ignoreExisting:reply:", getDeviceUUIDAsNSString(), ignoreExistingLock);
            if (!result) {
                throw new AMDeviceBusyException(this);
            }
        } finally {
            pool.drain();
        }
    }

    public void unlock() {
        invokeBlocking("unlockDevice:", getDeviceUUIDAsNSString());
    }

    @Override
    public @NonNls String toString() {
        // The description is converted to a Java string before the pool drains; a null description
        // falls back to "UNKNOWN" plus the handle's own string form.
        Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        final String description = toStringViaUTF8(Foundation.invoke(myJbDeviceInfo, "description"));
        pool.drain();
        return description != null ? description : "UNKNOWN " + myJbDeviceInfo;
    }

    /**
     * Devices are equal when their device identifiers match, whatever their visibility or pairing
     * status; hashCode uses the same key, which keeps the two consistent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final AMDevice amDevice = (AMDevice)obj;
        return getDeviceIdentifier().equals(amDevice.getDeviceIdentifier());
    }

    @Override
    public int hashCode() {
        return getDeviceIdentifier().hashCode();
    }

    /**
     * Releases the retain taken in the constructor and clears the field.
     */
    @Override
    protected void finalize() {
        Foundation.invoke(myJbDeviceInfo, "release");
        myJbDeviceInfo = null;
    }

    /**
     * Goes through getValueWithProgress with progressIndicator and returns the native assertion
     * handle as a long.
     */
    public long createPowerAssertion(@NotNull ProgressIndicator progressIndicator) {
        return queryLongCancellable("createPowerAssertion:reply:", progressIndicator);
    }

    public void releasePowerAssertion(final long assertion) {
        // Handles 0 and -1 are skipped; any other value is sent for release.
        if (assertion != 0 && assertion != -1) {
            invokeBlocking("releasePowerAssertion:", assertion);
        }
    }

    /**
     * Sends selector with the device UUID and maps the reply with BoolMapper, using the given
     * timeout.
     */
    private boolean queryBoolean(@NonNls @NotNull String selector, int timeout) throws AMDeviceException {
        final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            return getValue(BoolMapper.INSTANCE, timeout, selector, getDeviceUUIDAsNSString());
        } finally {
            pool.drain();
        }
    }

    /**
     * Like queryBoolean, but the wait is tied to indicator through getValueWithProgress and the
     * reply is mapped to a long.
     */
    private long queryLongCancellable(@NonNls @NotNull String selector, @NotNull ProgressIndicator indicator) {
        final Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
        try {
            return getValueWithProgress(indicator, LongMapper.INSTANCE, selector, getDeviceUUIDAsNSString());
        } finally {
            pool.drain();
        }
    }

    public record AppInstallationResult(@NotNull String appPath, @NotNull String appDataContainer) {
    }
}
