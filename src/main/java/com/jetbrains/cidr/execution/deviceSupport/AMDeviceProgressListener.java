package com.jetbrains.cidr.execution.deviceSupport;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Told the stages of a long device operation (such as installing an app) as the device reports
 * them.
 */
public interface AMDeviceProgressListener {
  void beginStage(@Nullable @Nls String name);

  /**
   * Ends the current stage; the fraction is the operation's completion so far (0 to 1).
   */
  void endStage(boolean success, double fraction);
}
