/*
 * Chooses the Xcode installation the IDE works with, and stores that choice and the list of
 * discovered installation paths in non-roaming application state. chooseXcodeInstallation handles
 * non-Mac hosts and the xcode.base system property first, then runs discovery. Only in AppCode or
 * Rider does it call updateState, which sorts the installations newest-first, lets
 * InstallationSelector pick one against the stored selection and list, and replaces the stored
 * State. A notification from that selection is kept in a volatile field and queued once by
 * presentPendingXcodeNotification. Setting a base path explicitly expires it.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.PluginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "XcodeSettings", storages = @Storage(value = "other.xml", roamingType = RoamingType.DISABLED))
public class XcodeSettings extends XcodeSettingsBase implements PersistentStateComponent<XcodeSettings.State> {
  public static NotificationGroup getNotificationGroup() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Xcode");
  }

  /**
   * Newest first, because b is compared to a: "16.4" sorts before "15.6". Equal versions fall back
   * to the build strings, compared case-insensitively and also in reverse.
   */
  public static final Comparator<XcodeInstallation> XCODE_COMPARATOR = (a, b) -> {
    int result = StringUtil.compareVersionNumbers(b.getVersionString(), a.getVersionString());
    if (result != 0) return result;
    return StringUtil.compare(b.getBuildVersionString(), a.getBuildVersionString(), true);
  };

  @Nullable
  private volatile Notification myNotification;
  private volatile boolean myNotificationPresented;

  public XcodeSettings() {
    super(new State());
  }

  public static @NotNull XcodeSettings getInstance() {
    return (XcodeSettings)XcodeSettingsBase.getInstance();
  }

  @Override
  public @NotNull XcodeInstallation chooseXcodeInstallation() {
    if (!SystemInfo.isMac) {
      // Off macOS no discovery runs; the result is an installation based on the path "nul".
      return new XcodeInstallation(new File("nul"));
    }

    // The property is recorded as the selected path even when it is not forced, so updateState
    // treats it as the previous selection.
    String explicitBasePath = System.getProperty("xcode.base");
    if (explicitBasePath != null) {
      getState().selectedXcode = explicitBasePath;
      // The property's path is returned directly, without discovery, only in unit-test mode or
      // when xcode.base.force is "true".
      if (ApplicationManager.getApplication().isUnitTestMode() || Boolean.parseBoolean(System.getProperty("xcode.base.force"))) {
        return new XcodeInstallation(new File(explicitBasePath));
      }
    }

    // Discovery runs in a non-cancelable section, so a progress cancellation cannot interrupt it
    // partway.
    List<XcodeInstallation> installations = ProgressManager.getInstance().computeInNonCancelableSection(
      () -> XcodeDiscoverer.getInstance().discoverXcodeInstallations()
    );

    if (!PluginUtils.hasAppCode() && !PlatformUtils.isRider()) {
      // Outside AppCode and Rider, the first installation in discovery order (not sorted order) is
      // returned, and state and notifications are left untouched. This get(0) needs at least one
      // discovered installation.
      return installations.get(0);
    }

    Result selectionResult = updateState(installations);

    Notification notification = selectionResult.getNotification();
    if (notification != null) {
      myNotification = notification;
      // On a Fleet backend the notification is only stored; presentPendingXcodeNotification has to
      // be called later to show it.
      if (!PlatformUtils.isFleetBackend()) {
        presentPendingXcodeNotification();
      }
    }

    return selectionResult.getSelectedInstallation();
  }

  public @NotNull Result updateState(@NotNull List<XcodeInstallation> discoveredInstallations) {
    List<XcodeInstallation> sortedInstallations = new ArrayList<>(discoveredInstallations);
    sortedInstallations.sort(XCODE_COMPARATOR);

    State state = getState();
    // The previous selection is rebuilt from the stored path through createXcode, or is null if
    // nothing was stored.
    XcodeInstallation oldSelection = state.selectedXcode != null ? createXcode(new File(state.selectedXcode)) : null;
    List<String> oldInstallations = state.detectedXcodes;
    InstallationSelector installationSelector = new InstallationSelector(sortedInstallations, oldSelection, oldInstallations);
    Result selectionResult = installationSelector.selectInstallationAndShowCorrespondingNotification();

    XcodeInstallation selectedInstallation = selectionResult.getSelectedInstallation();
    List<String> newInstallations = ContainerUtil.map(sortedInstallations, installation -> installation.getBasePath());
    // The whole state is replaced with the new selection and the sorted base paths, so the next
    // call compares against this run's list.
    loadState(new State(selectedInstallation.getBasePath(), newInstallations));

    return selectionResult;
  }

  @Override
  public @NotNull State getState() {
    return (State)super.getState();
  }

  @Override
  public void setSelectedXcodeBasePath(@NotNull String basePath) {
    // The volatile field is read once, so the notification that gets expired is the one just read,
    // even if another thread replaces the field.
    Notification notification = myNotification;
    if (!PlatformUtils.isFleetBackend()) {
      if (notification != null) {
        notification.expire();
      }
      myNotification = null;
    }

    super.setSelectedXcodeBasePath(basePath);
  }

  @ApiStatus.Internal
  public synchronized void presentPendingXcodeNotification() {
    Notification notification = myNotification;
    // The synchronized check-and-set of the flag queues a notification at most once. It is then
    // shown later on the UI thread with no project.
    if (notification != null && !myNotificationPresented) {
      myNotificationPresented = true;
      ApplicationManager.getApplication().invokeLater(() -> notification.notify(null));
    }
  }

  public @NotNull List<String> getDetectedXcodePaths() {
    return getState().detectedXcodes;
  }

  @Override
  public void loadState(@NotNull State state) {
    super.setState(state);
  }

  public static class State extends XcodeSettingsBase.State {
    public List<String> detectedXcodes;

    /**
     * The default state has no selected Xcode and an empty list of detected paths.
     */
    public State() {
      this(null, Collections.emptyList());
    }

    public State(String selectedXcode, List<String> detectedXcodes) {
      super(selectedXcode);
      // The list is copied into a new ArrayList, so later changes to the caller's list do not
      // reach the stored state.
      this.detectedXcodes = new ArrayList<>(detectedXcodes);
    }
  }
}
