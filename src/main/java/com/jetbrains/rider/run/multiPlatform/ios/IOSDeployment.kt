package com.jetbrains.rider.run.multiPlatform.ios

/**
 * The tools that put an app on a device: the path of the launcher (mlaunch) and the Xcode developer folder
 * it uses as the SDK root.
 */
data class IOSDeploymentInfo(val mlaunchPath: String, val sdkRoot: String)

/**
 * The state of an iOS run.
 */
object IOSProfileState {
  /**
   * The built app: its bundle id and the path of its .app bundle.
   */
  data class IOSAppInfo(val bundleId: String, val appBundlePath: String)
}
