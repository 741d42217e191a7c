/*
 * Project-level service that turns Xcode workspace events into modification counters and
 * rebroadcasts them on the project message bus. workspaceChanged bumps only the trackers whose
 * flags are set on the event, and buildFinished bumps the builds tracker. Both bump before
 * notifying listeners, so a listener that checks a tracker already sees the new count. The other
 * lifecycle methods only publish. Callers get the trackers through getters typed as
 * ModificationTracker, so they can read the counts but not increment them.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class XcodeProjectTrackers {
  /**
   * One topic is shared by all publishers and subscribers of this service. Subscribers join
   * through subscribe.
   */
  private final static Topic<XcodeProjectListener> TOPIC =
    Topic.create("Xcode Project modifications", XcodeProjectListener.class);

  private final SimpleModificationTracker myProjectsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myTargetsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myReferencesTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myBuildFilesTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myBuildSettingsTracker = new SimpleModificationTracker();
  /**
   * Bumped only by buildFinished, never by an event flag.
   */
  private final SimpleModificationTracker myBuildsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myWorkspaceStateTracker = new SimpleModificationTracker();

  private final Project myProject;

  public static XcodeProjectTrackers getInstance(@NotNull Project project) {
    return project.getService(XcodeProjectTrackers.class);
  }

  public XcodeProjectTrackers(@NotNull Project project) {
    myProject = project;
  }

  public static void subscribe(@NotNull MessageBusConnection connection, @NotNull XcodeProjectListener listener) {
    connection.subscribe(TOPIC, listener);
  }

  public void switchedOpenContainer() {
    getPublisher().switchedOpenContainer();
  }

  public void workspaceInitialized() {
    getPublisher().workspaceInitialized();
  }

  public void workspaceLoaded() {
    getPublisher().workspaceLoaded();
  }

  public void workspaceChanged(@NotNull XcodeProjectEvent event) {
    // An event may set several flags at once, and each bumps its own counter. An event with no
    // flags set bumps none but is still published.
    if (event.getProjectsChanged()) myProjectsTracker.incModificationCount();
    if (event.getTargetsChanged()) myTargetsTracker.incModificationCount();
    if (event.getReferencesChanged()) myReferencesTracker.incModificationCount();
    if (event.getBuildFilesChanged()) myBuildFilesTracker.incModificationCount();
    if (event.getBuildSettingsChanged()) myBuildSettingsTracker.incModificationCount();
    if (event.getWorkspaceStateChanged()) myWorkspaceStateTracker.incModificationCount();

    getPublisher().workspaceChanged(event);
  }

  public void buildFinished() {
    myBuildsTracker.incModificationCount();
    getPublisher().buildFinished();
  }

  @NotNull
  public ModificationTracker getProjectsTracker() {
    return myProjectsTracker;
  }

  @NotNull
  public ModificationTracker getTargetsTracker() {
    return myTargetsTracker;
  }

  @NotNull
  public ModificationTracker getReferencesTracker() {
    return myReferencesTracker;
  }

  @NotNull
  public ModificationTracker getBuildFilesTracker() {
    return myBuildFilesTracker;
  }

  @NotNull
  public ModificationTracker getBuildSettingsTracker() {
    return myBuildSettingsTracker;
  }

  @NotNull
  public ModificationTracker getWorkspaceStateTracker() {
    return myWorkspaceStateTracker;
  }

  @NotNull
  public ModificationTracker getBuildsTracker() {
    return myBuildsTracker;
  }

  private XcodeProjectListener getPublisher() {
    // A synchronous publisher delivers each call to subscribers on the calling thread before
    // returning.
    return myProject.getMessageBus().syncPublisher(TOPIC);
  }
}
