/*
 * Keeps an application-wide snapshot of the simulator device types, runtimes and device
 * configurations found on disk, and refreshes it from background threads. When Xcode is installed,
 * the constructor reads a first snapshot synchronously without the online build check, then starts
 * a background refresh and queues a delayed refresh whenever the application is activated. Each
 * refresh runs readState, which scans the profile directories, filters runtimes through the
 * build-preferences provider, and then reads configurations against the device types and runtimes
 * just read. The new State replaces the volatile field as a whole, and refresh listeners are
 * notified afterwards on a pooled thread.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.OCCorePathManager;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.execution.PreferredPlatformBuildForSdkBuildProvider;
import com.jetbrains.cidr.execution.XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.Xcode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

@Service(Service.Level.APP)
public final class SimulatorsRegistry implements Disposable {
  /**
   * Each entry of this directory, whatever its name, becomes an extra platform root in
   * getDefaultProfilesDirs, and the directory itself is watched.
   */
  private static final File CORE_SIMULATOR_VOLUMES_DIR = new File("/Library/Developer/CoreSimulator/Volumes");
  private static final PreferredPlatformBuildForSdkBuildProvider DEFAULT_BUILD_PREFERENCES_PROVIDER =
    XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild.Provider;

  /**
   * When non-null, this replaces the default provider. It is read and written only under the class
   * lock.
   */
  private @Nullable static PreferredPlatformBuildForSdkBuildProvider BUILD_PREFERENCES_PROVIDER_OVERRIDE = null;

  /**
   * One snapshot of the registry. Its fields are filled in readState and readConfigurations before
   * it is published through myState, and they stay empty lists if Xcode is not installed.
   */
  static class State {
    private List<SimulatorDeviceType> deviceTypes = Collections.emptyList();
    private List<SimulatorRuntime> runtimes = Collections.emptyList();
    private @Unmodifiable List<? extends SimulatorConfiguration> configurations = Collections.emptyList();

    @Nullable
    protected SimulatorDeviceType findDeviceType(@Nullable String id) {
      // Linear scan that returns the first matching ID. A null id finds nothing, because
      // equals(null) is false.
      for (SimulatorDeviceType deviceType : this.deviceTypes) {
        if (deviceType.getID().equals(id)) {
          return deviceType;
        }
      }
      return null;
    }

    @Nullable
    protected SimulatorRuntime findRuntime(@Nullable String id) {
      for (SimulatorRuntime runtime : this.runtimes) {
        if (runtime.getID().equals(id)) {
          return runtime;
        }
      }
      return null;
    }
  }

  public static SimulatorsRegistry getInstance() {
    return ApplicationManager.getApplication().getService(SimulatorsRegistry.class);
  }

  /**
   * <b> Avoid using it in production code, it can lead to deadlocks</b>
   */
  @TestOnly
  public static @NotNull SimulatorsRegistry getInstanceAndWaitLoadedBlocking() {
    SimulatorsRegistry result = getInstance();
    try {
      result.initRefreshFuture.get();
    }
    catch (InterruptedException e) {
      XCLog.LOG.warn("Interrupted when waiting for refresh completed", e);
    }
    catch (ExecutionException e) {
      XCLog.LOG.error("Failed to wait for refresh completed", e);
    }
    return result;
  }

  interface RefreshListener {
    ExtensionPointName<com.jetbrains.cidr.execution.simulatorSupport.SimulatorsRegistry.RefreshListener> EP_NAME =
      ExtensionPointName.create("cidr.cocoa.simulatorsRegistryRefreshListener");

    void refreshFinished();
  }

  /**
   * The user library Profiles directory comes first, followed by one Profiles path per Xcode
   * *.platform directory and per volume entry. For example, Platforms/iPhoneSimulator.platform
   * maps to iPhoneSimulator.platform/Library/Developer/CoreSimulator/Profiles.
   */
  public static List<File> getDefaultProfilesDirs() {
    List<File> platformsDir = new ArrayList<>();

    File os_dir = getPlatformsDir();
    if (os_dir.exists()) {
      File[] files = os_dir.listFiles((dir, name) -> name.endsWith(".platform"));
      // listFiles returns null on an I/O error, so that case is skipped rather than failing.
      if (files != null) {
        platformsDir.addAll(Arrays.asList(files));
      }
    }

    File volumes_dir = getVolumesDir();
    if (volumes_dir.exists()) {
      File[] files = volumes_dir.listFiles();
      if (files != null) {
        platformsDir.addAll(Arrays.asList(files));
      }
    }

    return ContainerUtil.prepend(
      ContainerUtil.map(platformsDir, iosSDKDir -> new File(iosSDKDir, "Library/Developer/CoreSimulator/Profiles")),
      OCPathManager.getLibrarySubFile("Developer/CoreSimulator/Profiles"));
  }

  public static File getDefaultConfigsDir() {
    return OCCorePathManager.getUserLibrarySubFile("Developer/CoreSimulator/Devices");
  }

  private static File getPlatformsDir() {
    return Xcode.getInstance().getSubFile("Platforms");
  }

  private static File getVolumesDir() {
    return CORE_SIMULATOR_VOLUMES_DIR;
  }

  /**
   * The result has three fixed roots plus DeviceTypes and Runtimes under each profiles directory.
   * With two profiles directories that gives 3 + 2·2 = 7 paths.
   */
  public static List<Path> getWatchingDirs() {
    List<File> lst = new ArrayList<>();
    lst.add(getDefaultConfigsDir());
    lst.add(getPlatformsDir());
    lst.add(getVolumesDir());
    List<File> profileDirs = getDefaultProfilesDirs();
    lst.addAll(ContainerUtil.map(profileDirs, profilesDir -> new File(profilesDir, "DeviceTypes")));
    lst.addAll(ContainerUtil.map(profileDirs, profilesDir -> new File(profilesDir, "Runtimes")));
    return ContainerUtil.map(lst, File::toPath);
  }

  private final Alarm myUpdateAlarm;

  private volatile @NotNull State myState = new State();

  public SimulatorsRegistry() {
    // Without Xcode, the alarm stays null and the state stays empty. scheduleDelayedRefresh checks
    // for the null alarm.
    if (!Xcode.getInstance().isInstalled()) {
      myUpdateAlarm = null;
      return;
    }

    myUpdateAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);

    // This gives the getters data right away. The online runtime check is skipped here, and the
    // background refresh below replaces this state with the filtered one.
    myState = readState(getDefaultProfilesDirs(), getDefaultConfigsDir(), false);


    refreshOnBackgroundThread();

    ApplicationManager.getApplication().getMessageBus().connect(this)
      .subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {

        @Override
        public void applicationActivated(@NotNull IdeFrame ideFrame) {
          scheduleDelayedRefresh();
        }

        @Override
        public void applicationDeactivated(@NotNull IdeFrame ideFrame) {
          // The listener is registered only after the alarm exists, so it is non-null here.
          // Deactivation drops a refresh that has not run yet.
          myUpdateAlarm.cancelAllRequests();
        }
      });
  }

  private void scheduleDelayedRefresh() {
    // At most one refresh is queued at a time, so repeated activations inside the delay add
    // nothing.
    if ((myUpdateAlarm == null) || !myUpdateAlarm.isEmpty()) {
      return;
    }
    myUpdateAlarm.cancelAllRequests();
    // The alarm runs on a pooled thread, which satisfies refreshRegistry's background-thread
    // assertion.
    myUpdateAlarm.addRequest(() -> refreshRegistry(), 300);
  }

  @Override
  public void dispose() {
  }


  /**
   * Returns the list of the current snapshot. A later refresh swaps in a new State, so a list held
   * by a caller does not change.
   */
  public @NotNull List<SimulatorDeviceType> getDeviceTypes() {return myState.deviceTypes;}

  public @Nullable SimulatorDeviceType findDeviceTypes(@Nullable String id) {
    return myState.findDeviceType(id);
  }

  public @NotNull List<SimulatorRuntime> getRuntimes() {return myState.runtimes;}

  public @Nullable SimulatorRuntime findRuntime(@Nullable String id) {
    return myState.findRuntime(id);
  }

  public @NotNull @Unmodifiable List<? extends SimulatorConfiguration> getConfigurations() {return myState.configurations;}

  /**
   * Completed by the first updateState call, whichever method triggered it.
   * getInstanceAndWaitLoadedBlocking waits on it.
   */
  final CompletableFuture<?> initRefreshFuture = new CompletableFuture<>();

  /**
   * Scans the default directories and yields this registry once the state has been replaced.
   */
  public Future<SimulatorsRegistry> refreshOnBackgroundThread() {
    return ApplicationManager.getApplication().executeOnPooledThread(() -> {
      refreshRegistry();
      return SimulatorsRegistry.this;
    });
  }

  @TestOnly
  public Future<SimulatorsRegistry> refreshOnBackgroundThread(@NotNull List<File> profilesDirs, @NotNull File configurationsDir) {
    return ApplicationManager.getApplication().executeOnPooledThread(() -> {
      updateState(profilesDirs, configurationsDir);
      return SimulatorsRegistry.this;
    });
  }

  @RequiresBackgroundThread
  private void refreshRegistry() {
    ThreadingAssertions.assertBackgroundThread();
    updateState(getDefaultProfilesDirs(), getDefaultConfigsDir());
  }

  @RequiresBackgroundThread
  private void updateState(@NotNull List<File> profilesDirs, @NotNull File configurations) {
    ThreadingAssertions.assertBackgroundThread();
    // readState is static synchronized, so it uses this same class lock reentrantly. Reading and
    // publishing happen in one locked step, which means concurrent refreshes publish in the order
    // they read.
    synchronized (SimulatorsRegistry.class) {
      myState = readState(profilesDirs, configurations, true);
    }
    // Only the first refresh completes the future. Later calls see it done and skip.
    if (!initRefreshFuture.isDone()) {
      //noinspection unchecked
      initRefreshFuture.complete(null);
    }

    // Listeners run on their own pooled thread. forEachExtensionSafe logs a throwing listener and
    // goes on with the others.
    ApplicationManager.getApplication()
      .executeOnPooledThread(() -> RefreshListener.EP_NAME.forEachExtensionSafe(RefreshListener::refreshFinished));
  }

  @TestOnly
  public static synchronized void setBuildPreferencesProviderInTests(@Nullable PreferredPlatformBuildForSdkBuildProvider buildPreferencesProvider) {
    BUILD_PREFERENCES_PROVIDER_OVERRIDE = buildPreferencesProvider;
  }

  /**
   * The test override wins when set. Otherwise the online-index provider is used.
   */
  private static synchronized @NotNull PreferredPlatformBuildForSdkBuildProvider getBuildPreferencesProvider() {
    final PreferredPlatformBuildForSdkBuildProvider override = BUILD_PREFERENCES_PROVIDER_OVERRIDE;
    return override != null ? override : DEFAULT_BUILD_PREFERENCES_PROVIDER;
  }

  private static synchronized @NotNull State readState(@NotNull List<File> profilesDirs,
                                                                        @NotNull File configurations,
                                                                        boolean onlineCheckOfBuildAvailability) {
    State state = new State();

    // Device types and runtimes must be set on state before readConfigurations runs, because
    // configurations are read against this state.
    state.deviceTypes = doRead(profilesDirs, "DeviceTypes", ".simdevicetype", "device types", new Reader<>() {
      @Override
      public SimulatorDeviceType read(@NotNull File dir) throws InvalidSpecException, IOException {
        return SimulatorDeviceType.read(dir);
      }
    });

    List<SimulatorRuntime> runtimes = doRead(profilesDirs, "Runtimes", ".simruntime", "runtimes", new Reader<>() {
      @Override
      public SimulatorRuntime read(@NotNull File dir) throws InvalidSpecException, IOException {
        return SimulatorRuntime.read(dir);
      }
    });

    // Only background refreshes pass true. The constructor's first read keeps every runtime found
    // on disk.
    if (onlineCheckOfBuildAvailability) {
      runtimes = getBuildPreferencesProvider().get()
        .filterRuntimesWithAvailablePlatforms(runtimes);
    }
    state.runtimes = runtimes;

    readConfigurations(configurations, state);

    return state;
  }


  /**
   * Lets doRead share one directory scan between device types and runtimes.
   */
  private interface Reader<T> {
    T read(@NotNull File dir) throws InvalidSpecException, IOException;
  }

  /**
   * Gathers the entries of dirName under every profiles directory and reads each directory whose
   * name ends with dirExtension, ignoring case. For example, "iPhone 15.SimDeviceType" matches
   * ".simdevicetype". A profiles directory without dirName gives null from listFiles and adds
   * nothing.
   */
  private static <T> List<T> doRead(@NotNull List<File> profilesDirs,
                                    @NotNull @NonNls String dirName,
                                    @NotNull @NonNls String dirExtension,
                                    @NotNull @NonNls String name,
                                    @NotNull Reader<T> reader) {
    List<File> files = new ArrayList<>();
    for (File profilesDir : profilesDirs) {
      File dir = new File(profilesDir, dirName);
      File[] rtDirs = dir.listFiles();
      if (rtDirs != null) {
        ContainerUtil.addAll(files, rtDirs);
      }
    }
    // No entries at all returns an empty list without logging a warning.
    if (files.isEmpty()) {
      return Collections.emptyList();
    }

    List<T> result = new ArrayList<>(files.size());
    for (File file : files) {
      if (!file.isDirectory() || !StringUtil.endsWithIgnoreCase(file.getName(), dirExtension)) {
        continue;
      }
      try {
        result.add(reader.read(file));
      }
      catch (InvalidSpecException | IOException e) {
        XCLog.LOG.error(e);
      }
    }
    // This warning fires only when entries existed but none was a matching directory or none could
    // be read.
    if (result.isEmpty()) {
      XCLog.LOG.warn("No compatible simulators " + name + " found at " + profilesDirs);
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Each subdirectory of the Devices root is read as one configuration, resolved against the
   * device types and runtimes already in state.
   */
  private static void readConfigurations(@NotNull File rootDir, @NotNull State state) {
    File[] files = rootDir.listFiles();
    // A missing or unreadable root leaves state.configurations as the empty list from new State.
    if (files == null) {
      XCLog.LOG.warn("Simulator configurations not found at " + rootDir);
      return;
    }

    List<SimulatorConfiguration> configurations = new ArrayList<>();
    for (File dir : files) {
      if (!dir.isDirectory()) {
        continue;
      }
      try {
        // A null result from the reader is dropped rather than stored.
        ContainerUtil.addIfNotNull(configurations, Xcode6SimulatorConfiguration.read(dir, state));
      }
      catch (InvalidSpecException | IOException e) {
        // Unlike doRead, a broken configuration is logged only as a warning.
        XCLog.LOG.warn(e);
      }
    }

    // Publishes a copy sorted by the configuration comparator in place of the list as read.
    state.configurations = ContainerUtil.sorted(configurations, Xcode6SimulatorConfiguration.COMPARATOR);
  }
}
