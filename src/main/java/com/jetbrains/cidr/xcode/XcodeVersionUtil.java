/*
 * Checks a macOS version and an Xcode version against fixed bounds. It returns an HTML warning for
 * the first check that fails, or null when both versions are in range. The OS check comes first:
 * it must lie in [MinOS, UnsupportedOS). After that, Xcode is checked for being too new and then
 * for being too old, with messages from XcodeCoreBundle that quote the recommended versions.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.XcodeCoreBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XcodeVersionUtil {

  public static final Version MinOS = new Version(15, 6);
  public static final Version MinXcode = new Version(16, 4);

  public static final Version UnsupportedOS = new Version(26, 2);
  public static final Version UnsupportedXcode = new Version(26, 2);

  public static final String RecommendedOS = "26.1";
  public static final String RecommendedXcode = "26.1";

  public static @Nullable HtmlBuilder isSupportedVersion(@NotNull Version currentOS, @NotNull ToolVersion currentXcode) {

    // The upper bound is exclusive: 15.5 and 26.2 fail, while 15.6 and 26.1 pass.
    if (currentOS.compareTo(MinOS) < 0 || currentOS.compareTo(UnsupportedOS) >= 0) {
      return new HtmlBuilder()
        .append(XcodeCoreBundle.message("settings.macos.notSupported.0", currentOS.toCompactString(), currentXcode.toString())).br()
        .append(XcodeCoreBundle.message("settings.macos.notSupported.1")).br()
        .append(XcodeCoreBundle.message("settings.macos.notSupported.2", RecommendedOS, RecommendedXcode));
    }
    else if (currentXcode.versionNumber.compareTo(UnsupportedXcode) >= 0) {
      // Xcode 26.2 or later is reported as too new; this check runs before the too-old one.
      return new HtmlBuilder()
        .append(XcodeCoreBundle.message("settings.xcode.using", currentXcode.toString())).br()
        .append(XcodeCoreBundle.message("settings.xcode.version.too.new")).br()
        .append(XcodeCoreBundle.message("settings.xcode.version.too.new.tip", RecommendedXcode));
    }
    else if (currentXcode.versionNumber.compareTo(MinXcode) < 0) {
      // For example, Xcode 16.3 is too old, while 16.4 passes.
      return new HtmlBuilder()
        .append(XcodeCoreBundle.message("settings.xcode.using", currentXcode.toString())).br()
        .append(XcodeCoreBundle.message("settings.xcode.version.too.old", MinXcode.toString())).br()
        .append(XcodeCoreBundle.message("settings.xcode.version.too.old.tip", RecommendedXcode));
    }

    // Null means both versions are supported.
    return null;
  }

  private XcodeVersionUtil() {
  }
}
