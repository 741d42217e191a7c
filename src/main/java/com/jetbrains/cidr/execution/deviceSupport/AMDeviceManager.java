/*
 * Tracks Apple mobile devices reported by a native device framework and answers queries about them
 * for the rest of the IDE. createServiceDelegate builds an Objective-C observer whose methods are
 * the Callback fields. The native side calls those methods to add, replace or remove entries in a
 * concurrent set of connected devices, and each change is published on DEVICE_LISTENER_TOPIC.
 * Query methods read that set. Static helpers pick a build architecture from a fixed compatibility
 * table and locate the DeviceSupport Symbols directory for a device, warning by notification when
 * lookup fails.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import com.google.common.collect.ImmutableSet;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.Topic;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.execution.JBDeviceFramework;
import com.jetbrains.cidr.xcode.Xcode;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-level service: getInstance returns one shared instance, so every caller shares the
 * device set and the last mount-error notification.
 */
@Service
public final class AMDeviceManager {
  /**
   * Subscribers on the application message bus receive each attach, detach, visibility and
   * passcode event raised by the callbacks below.
   */
  public static final Topic<AMDeviceListener> DEVICE_LISTENER_TOPIC = Topic.create("Apple Mobile Devices observation", AMDeviceListener.class);

  /**
   * Each callback is referenced from a field of this service so the JNA object stays reachable
   * while the registered Objective-C method can call it. On attach, the device is added with its
   * visibility and pairing flags and listeners are told. Any mount-error notification left from an
   * earlier failure is then expired and cleared.
   */
  private final Callback DEVICE_ATTACHED = new Callback() {
    @SuppressWarnings("unused")
    public void callback(ID self, Pointer selector, final ID deviceInfo, final boolean isVisible, final boolean isPaired) {
      AMDevice device = new AMDevice(deviceInfo, isVisible, new AMDevicePairingStatus(isPaired, false));
      myConnectedDevices.add(device);
      getDeviceListener().deviceAttached(device);

      Notification lastFailure = myLastMountErrorNotification;
      if (lastFailure != null) {
        lastFailure.expire();
        myLastMountErrorNotification = null;
      }
    }
  };

  /**
   * A fresh AMDevice with default flags is built from the native info and used as the removal key,
   * and the same object is passed to listeners.
   */
  private final Callback DEVICE_DETACHED = new Callback() {
    public void callback(ID self, Pointer selector, ID deviceInfo) {
      AMDevice device = new AMDevice(deviceInfo, false, new AMDevicePairingStatus(false, false));
      myConnectedDevices.remove(device);
      getDeviceListener().deviceDetached(device);
    }
  };

  /**
   * Removing before adding replaces the stored element with one carrying the new flags. A plain
   * add would keep any element already present that compares equal, and its old flags would stick.
   */
  private final Callback DEVICE_VISIBILITY_UPDATED = new Callback() {
    public void callback(ID self, Pointer selector, ID deviceInfo, boolean isVisible, boolean isPaired, boolean userRefusedPairing) {
      AMDevice device = new AMDevice(deviceInfo, isVisible, new AMDevicePairingStatus(isPaired, userRefusedPairing));
      myConnectedDevices.remove(device);
      myConnectedDevices.add(device);
      getDeviceListener().deviceVisibilityUpdated(device);
    }
  };

  /**
   * Only forwards the lock state to listeners. The connected-device set is not touched, and the
   * passed device carries default visibility and pairing flags.
   */
  private final Callback DEVICE_PASSCODE_STATUS_UPDATED = new Callback() {
    public void callback(ID self, Pointer selector, ID deviceInfo, boolean isPasscodeLocked) {
      AMDevice device = new AMDevice(deviceInfo, false, new AMDevicePairingStatus(false, false));
      getDeviceListener().devicePasscodeStatusChanged(device, isPasscodeLocked);
    }
  };

  /**
   * Hands the native error object and a device built from the reported info to showMountFailure.
   */
  private final Callback IMAGE_MOUNT_FAILED = new Callback() {
    public void callback(ID self, Pointer selector, ID error, ID deviceInfo, boolean usedWireless) {
      showMountFailure(error, new AMDevice(deviceInfo, false, new AMDevicePairingStatus(false, false)), usedWireless);
    }
  };

  /**
   * Routes log text from the native framework into the debug log, converting the NSString via
   * UTF-8.
   */
  private static final Callback JB_DEVICE_LOG = new Callback() {
    public void callback(ID self, Pointer selector, ID message) {
      OCDeviceLog.LOG.debug(Foundation.toStringViaUTF8(message));
    }
  };

  /**
   * The empty body only gives the native side a ping method to call on the observer.
   */
  private static final Callback PING = new Callback() {
    public void callback(ID self, Pointer selector) {
    }
  };
  /**
   * Written by the native callbacks and read by the query methods, hence concurrent. It holds
   * invisible devices too, and the queries filter them out.
   */
  private final Set<AMDevice> myConnectedDevices = ConcurrentCollectionFactory.createConcurrentSet();
  /**
   * Set inside the UI-thread runnable in showMountFailure and read and cleared by the attach
   * callback, hence volatile.
   */
  @Nullable private volatile Notification myLastMountErrorNotification;

  /**
   * Initializes the device framework singleton on a pooled thread, so constructing the service
   * does not wait for that work.
   */
  public AMDeviceManager() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      JBDeviceFramework.getInstance();
    });
  }

  public static NotificationGroup getNotificationGroup() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Device Support");
  }

  /**
   * syncPublisher delivers each event to subscribers synchronously, on the thread that ran the
   * callback.
   */
  private static AMDeviceListener getDeviceListener() {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(DEVICE_LISTENER_TOPIC);
  }

  /**
   * Searches the user DeviceSupport directory first and the Xcode one second, returning the first
   * Symbols directory found. On a miss, a warning naming the OS version ("unknown" when null) is
   * scheduled on the UI thread, and null is returned at once without waiting for it.
   */
  @Nullable
  public static File findSymbolsDirectoryOrShowError(@NotNull AMDevice device) {
    final List<File> deviceSupportDirectories = collectPossibleDeviceSupportDirectories(device.getDeviceType());
    String arch = device.getCpuArchitecture();
    String productType = device.getProductType();
    String productVersion = device.getProductVersion();
    String buildVersion = device.getBuildVersion();
    for (File deviceSupportDir : deviceSupportDirectories) {
      File symbolDir = findSymbolsDirectory(deviceSupportDir, productType, productVersion, buildVersion, arch);

      if (symbolDir != null) {
        return symbolDir;
      }
    }

    UIUtil.invokeLaterIfNeeded(() -> {
      String version = StringUtil.notNullize(device.getOSVersion(), "unknown");

      String description = new HtmlBuilder()
        .append(CocoaCommonBundle.message("failed.to.lookup.device.support.symbols.description.0", version)).br()
        .append(CocoaCommonBundle.message("failed.to.lookup.device.support.symbols.description.1")).br()
        .append(CocoaCommonBundle.message("failed.to.lookup.device.support.symbols.description.2"))
        .toString();

      getNotificationGroup()
        .createNotification(CocoaCommonBundle.message("failed.to.lookup.device.support.symbols"), description, NotificationType.WARNING)
        .notify(null);
    });

    return null;
  }

  @NotNull
  private static List<File> collectPossibleDeviceSupportDirectories(@NotNull AMDevice.Type deviceType) {
    final Pair<String, String> dir = getUserAndSystemDeviceSupportDirectoryNames(deviceType);
    // User DeviceSupport directory first, then the one inside Xcode
    return Arrays.asList(new File(OCPathManager.getUserLibraryDir(), dir.first), new File(Xcode.getInstance().getBaseFile(), dir.second));
  }

  /**
   * Tries four directory names, most specific first, and stops at the first that exists. With type
   * "Dev1,1", version "16.2", build "20C65" and arch "arm64", the order is "Dev1,1 16.2 (20C65)
   * arm64", "Dev1,1 16.2 (20C65)", "16.2 (20C65) arm64", "16.2 (20C65)". A name that needs a null
   * field is skipped; if version or build is null, nothing is tried.
   */
  @Nullable
  private static File findSymbolsDirectory(@NotNull File baseDir,
                                           @Nullable String productType,
                                           @Nullable String productVersion,
                                           @Nullable String buildVersion,
                                           @Nullable String arch) {
    File symbolsDir = null;
    if (productVersion != null && buildVersion != null) {
      if (productType != null) {
        if (arch != null) {
          symbolsDir = findSymbolsDirectoryForFormat(baseDir, "%s %s (%s) %s", productType, productVersion, buildVersion, arch);
        }
        if (symbolsDir == null) {
          symbolsDir = findSymbolsDirectoryForFormat(baseDir, "%s %s (%s)", productType, productVersion, buildVersion);
        }
      }
      if (symbolsDir == null && arch != null) {
        symbolsDir = findSymbolsDirectoryForFormat(baseDir, "%s (%s) %s", productVersion, buildVersion, arch);
      }
      if (symbolsDir == null) {
        symbolsDir = findSymbolsDirectoryForFormat(baseDir, "%s (%s)", productVersion, buildVersion);
      }
    }
    return symbolsDir;
  }

  @Nullable
  private static File findSymbolsDirectoryForFormat(@NotNull File baseDir, @NotNull @NonNls @PrintFormat String dirNameFormat, Object @NotNull ... parameters) {
    // Locale.US keeps the formatted name independent of the default locale.
    String dirName = String.format(Locale.US, dirNameFormat, parameters);
    // The path is baseDir/dirName/Symbols. Only existence is checked, not whether it is a
    // directory.
    File symbolsDir = new File(FileUtil.join(baseDir.getAbsolutePath(), dirName, "Symbols"));
    File absoluteFile = symbolsDir.getAbsoluteFile();
    if (symbolsDir.exists()) {
      OCDeviceLog.LOG.debug("Found device support symbols in ", absoluteFile);
      return symbolsDir;
    }
    else {
      OCDeviceLog.LOG.debug("Failed to lookup device support symbols in ", absoluteFile);
      return null;
    }
  }

  /**
   * TV is checked before watch, and every other type gets the iOS names.
   * collectPossibleDeviceSupportDirectories resolves the first name under the user Library
   * directory and the second under the Xcode base directory.
   */
  @NotNull
  public static Pair<@NonNls String, @NonNls String> getUserAndSystemDeviceSupportDirectoryNames(@NotNull AMDevice.Type type) {
    if (type.isTv()) {
      return Pair.create("/Developer/Xcode/tvOS DeviceSupport/", "/Platforms/AppleTVOS.platform/DeviceSupport/");
    }
    else if (type.isWatch()) {
      return Pair.create("/Developer/Xcode/watchOS DeviceSupport/", "/Platforms/WatchOS.platform/DeviceSupport/");
    }

    return Pair.create("/Developer/Xcode/iOS DeviceSupport/", "/Platforms/iPhoneOS.platform/DeviceSupport/");
  }

  /**
   * Creates an Objective-C NSObject subclass named JBDeviceManagerObserver whose methods dispatch
   * to the Callback fields. It returns a new alloc/init instance for the native framework to call
   * into.
   */
  @NotNull
  public ID createServiceDelegate() {
    ID serviceObjClass = Foundation.allocateObjcClassPair(Foundation.getObjcClass("NSObject"), "JBDeviceManagerObserver");

    // The last argument is the Objective-C type encoding: v for a void return, @ for an object, :
    // for the selector and B per boolean. These match the Java callback parameters in order.
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("deviceAttached:isVisible:isPaired:"), DEVICE_ATTACHED, "v@:@BB");
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("deviceDetached:"), DEVICE_DETACHED, "v@:@");
    Foundation
      .addMethod(serviceObjClass, Foundation.createSelector("device:passcodeStatusUpdated:"), DEVICE_PASSCODE_STATUS_UPDATED, "v@:@B");
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("deviceVisibilityUpdated:isVisible:isPaired:userRefusedPairing:"),
                         DEVICE_VISIBILITY_UPDATED, "v@:@BBB");
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("mountFailedWithError:forDevice:isWireless:"), IMAGE_MOUNT_FAILED, "v@:@@B");
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("jbDeviceLog:"), JB_DEVICE_LOG, "v@:@");
    Foundation.addMethod(serviceObjClass, Foundation.createSelector("ping"), PING, "v@:");
    Foundation.addProtocol(serviceObjClass, Foundation.getProtocol("JBDeviceClientProtocol"));

    // Methods and the protocol are added before the class pair is registered, and the instance is
    // made only after registration.
    Foundation.registerObjcClassPair(serviceObjClass);
    return Foundation.invoke(Foundation.invoke(serviceObjClass, "alloc"), "init");
  }

  @NotNull
  public static AMDeviceManager getInstance() {
    return ApplicationManager.getApplication().getService(AMDeviceManager.class);
  }

  /**
   * Scans only visible devices, because getDevices filters out the rest, and returns null when no
   * identifier matches.
   */
  @Nullable
  public AMDevice getDevice(String deviceID) {
    for (AMDevice device : getDevices()) {
      if (device.getDeviceIdentifier().equals(deviceID)) {
        return device;
      }
    }
    return null;
  }

  public List<AMDevice> getDevices() {
    return getMatchingDevices(null, null);
  }

  /**
   * Keeps visible devices whose type matches and whose OS version is at least minVersion, sorted
   * by name in natural order so "Phone 2" precedes "Phone 10". A null type matches any device, and
   * IOS_ANY matches any type whose isIOS is true. Any other type must equal the device type.
   */
  public List<AMDevice> getMatchingDevices(@Nullable AMDevice.Type type, @Nullable String minVersion) {
    return ContainerUtil.sorted(
      ContainerUtil.filter(myConnectedDevices, device -> {
        final AMDevice.Type deviceType = device.getDeviceType();
        return device.isVisible() &&
               (type == null || type == AMDevice.Type.IOS_ANY && deviceType.isIOS() || type == deviceType) &&
               (minVersion == null || isProductVersionNewer(minVersion, device));
      }),
      (o1, o2) -> StringUtil.naturalCompare(o1.getName(), o2.getName()));
  }

  /**
   * True when the device OS version is at or above minVersion. The pattern takes the token before
   * a space or parenthesis, so "16.2 (20C65)" yields "16.2". Comparing "16.0" with that is
   * negative, giving true. No match gives false.
   */
  public static boolean isProductVersionNewer(String minVersion, AMDevice device) {
    if (minVersion == null) {
      return true;
    }
    List<String> matches = StringUtil.findMatches(device.getOSVersion(), Pattern.compile("([^ (]+) *(\\(.+\\))*"));
    return !matches.isEmpty() && StringUtil.compareVersionNumbers(minVersion, matches.get(0)) <= 0;
  }

  /**
   * Reads the device CPU architecture via getDeviceArchitecture and applies the static selection
   * below.
   */
  @Nullable
  public String selectSuitableArchitecture(@NotNull final AMDevice device,
                                           @NotNull final List<String> applicationArchitectures) {
    return selectSuitableArchitecture(getDeviceArchitecture(device), applicationArchitectures);
  }

  /**
   * Prefers an exact match, then the first application architecture in the device's compatibility
   * list. For an "armv7s" device and application ["armv7", "arm64"], the list starts armv7s,
   * armv7, so "armv7" wins. An "arm64" device with only ["armv7"] gets null, because armv7 is not
   * in its list.
   */
  @Nullable
  public static String selectSuitableArchitecture(@NotNull String deviceArchitecture,
                                                  @NotNull List<String> applicationArchitectures) {
    if (applicationArchitectures.contains(deviceArchitecture)) {
      return deviceArchitecture; // Choose the same architecture as device if possible
    }

    // Find compatible architectures for selected device
    List<String> allowedArchitecturesDescending =
      AMDeviceDatabase.ALLOWED_ARCHS_DESCENDING_BY_DEVICE_ARCH.get(deviceArchitecture);
    // An architecture missing from the table falls back to the general descending list. The error
    // log is skipped in unit test mode.
    if (allowedArchitecturesDescending == null) {
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        OCDeviceLog.LOG.error("Unknown device architecture " + deviceArchitecture +
                              ". We may select wrong run/build compatible architecture.");
      }
      allowedArchitecturesDescending = AMDeviceDatabase.ARCHS_DESCENDING.asList();
    }
    // Drops the entries ahead of the device architecture. For "arm64", the list arm64v8, arm64,
    // armv8 becomes arm64, armv8; for "armv8" only armv8 remains.
    final int index = allowedArchitecturesDescending.indexOf(deviceArchitecture);
    if (index != -1) {
      allowedArchitecturesDescending = allowedArchitecturesDescending.subList(index, allowedArchitecturesDescending.size());
    }

    return findFirstCommonArchitecture(allowedArchitecturesDescending, applicationArchitectures);
  }

  /**
   * Chooses by ARCHS_DESCENDING order alone, with no device, so ["armv7", "arm64"] gives "arm64".
   * The result is null if none are in that set.
   */
  @Nullable
  public static String selectSuitableFallbackArchitecture(@NotNull List<String> applicationArchitectures) {
    return findFirstCommonArchitecture(AMDeviceDatabase.ARCHS_DESCENDING, applicationArchitectures);
  }

  /**
   * The order of allowedArchitectures decides the winner; the order of applicationArchitectures
   * plays no part.
   */
  @Nullable
  private static String findFirstCommonArchitecture(@NotNull final Collection<String> allowedArchitectures, @NotNull List<String> applicationArchitectures) {
    for (String arch : allowedArchitectures) {
      if (applicationArchitectures.contains(arch)) {
        return arch;
      }
    }
    return null;
  }

  @NotNull
  public static Set<String> getAllDeviceArchitectures() {
    return AMDeviceDatabase.ARCHS_DESCENDING;
  }

  @NotNull
  public String getDeviceArchitecture(@NotNull AMDevice device) {
    String arch = device.getCpuArchitecture();
    OCDeviceLog.LOG.assertTrue(arch != null);
    //noinspection ConstantConditions
    return arch;
  }

  /**
   * Always logs the error description, then picks a message by NSError code. The locked-device
   * text applies only to wired connections, and one of its codes counts only when the device also
   * reports a passcode lock. Code 8 gets the developer-mode text, and other codes get no
   * notification.
   */
  private void showMountFailure(ID error, AMDevice device, boolean usedWireless) {
    int code = Foundation.invoke(error, "code").intValue();
    String message = null;
    String title;

    OCDeviceLog.LOG.warn(AMDeviceException.getLocalizedDescription(error));

    try {
      // Error codes reported when the device is locked
      if (!usedWireless &&
          (code == 10003 ||
           code == -402652958 ||
           code == -402653183 && device.isPasscodeLocked())) {
        message = new HtmlBuilder()
          .append(CocoaCommonBundle.message("device.locked.message.0")).br().br()
          .append(CocoaCommonBundle.message("device.locked.message.1")).toString();
      }
      else if (code == 8) {
        message = new HtmlBuilder().append(CocoaCommonBundle.message("developer.mode.disabled.0")).br().br()
          .append(CocoaCommonBundle.message("developer.mode.disabled.1")).toString();
      }

      // A notification needs both a message and a non-null device name. It is created on the UI
      // thread and remembered so the next attach callback can expire it.
      if (message != null && (title = device.getName()) != null) {
        String finalTitle = title;
        String finalMessage = message;

        UIUtil.invokeLaterIfNeeded(() -> {
          Notification notification = getNotificationGroup()
            .createNotification(finalTitle, finalMessage, NotificationType.WARNING);
          myLastMountErrorNotification = notification;
          notification.notify(null);
        });
      }
    }
    catch (AMDeviceException e) {
      // An AMDeviceException from this block ends handling with just a warning log and no
      // notification.
      OCDeviceLog.LOG.warn(e);
    }
  }

  private static class AMDeviceDatabase {
      @NonNls private static final String arm = "arm";
      @NonNls private static final String arm64v8 = "arm64v8";
      @NonNls private static final String armv8 = "armv8";
      @NonNls private static final String armv5e = "armv5e";
      @NonNls private static final String armv5 = "armv5";
      @NonNls private static final String armv7f = "armv7f";
      @NonNls private static final String armv7k = "armv7k";
      @NonNls private static final String armv6 = "armv6";
      @NonNls private static final String armv7 = "armv7";
      @NonNls private static final String armv7s = "armv7s";
      @NonNls private static final String arm64 = "arm64";
      @NonNls private static final String arm64_32 = "arm64_32";
      @NonNls private static final String arm64e = "arm64e";

    /**
     * ImmutableSet keeps insertion order, so this order is the preference order, most preferred
     * first, used by findFirstCommonArchitecture.
     */
    private static final ImmutableSet<@NonNls String> ARCHS_DESCENDING =
        //noSort
        ImmutableSet.of(arm64e, arm64, arm64_32, armv7s, armv7, armv6);

    /**
     * Maps each device architecture to the architectures it can run, most preferred first. The key
     * usually leads its own list. The arm64 and armv8 lists put arm64v8 ahead of the key, and the
     * index trim in selectSuitableArchitecture drops those entries.
     */
    private static final Map<@NonNls String, List<@NonNls String>> ALLOWED_ARCHS_DESCENDING_BY_DEVICE_ARCH =
        Map.ofEntries(
            Map.entry("arm", List.of(arm)),
            Map.entry("arm64", List.of(arm64v8, arm64, armv8)),
            Map.entry("arm64_32", List.of(arm64_32)),
            Map.entry("arm64e", List.of(arm64e, arm64v8, arm64, armv8)),
            Map.entry("arm64v8", List.of(arm64v8, arm64, armv8)),
            Map.entry("armv5", List.of(armv5e, armv5, arm)),
            Map.entry("armv5e", List.of(armv5e, armv5, arm)),
            Map.entry("armv6", List.of(armv6, armv5e, armv5, arm)),
            Map.entry("armv7", List.of(armv7, armv6, armv5e, armv5, arm)),
            Map.entry("armv7f", List.of(armv7f, armv7, armv6, armv5e, armv5, arm)),
            Map.entry("armv7k", List.of(armv7k, armv7, armv6, armv5e, armv5, arm)),
            Map.entry("armv7s", List.of(armv7s, armv7, armv6, armv5e, armv5, arm)),
            Map.entry("armv8", List.of(arm64v8, arm64, armv8))
        );
  }
}
