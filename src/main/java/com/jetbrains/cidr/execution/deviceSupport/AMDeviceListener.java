/*
 * Callbacks for device attach and detach; passcode-status and visibility notifications are
 * optional and default to doing nothing.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import org.jetbrains.annotations.NotNull;

public interface AMDeviceListener {
    void deviceAttached(@NotNull AMDevice device);
    void deviceDetached(@NotNull AMDevice device);

    default void devicePasscodeStatusChanged(@NotNull AMDevice device, boolean passcodeLocked) {}
    default void deviceVisibilityUpdated(@NotNull AMDevice device) {}
}
