/*
 * Turns a simulator runtime bundle on disk into an immutable value and compares such values field
 * by field. read() takes the bundle directory, pulls the identifier and name from
 * Contents/Info.plist, the version, host version bounds and device family IDs from
 * Contents/Resources/profile.plist, and the build version from an optional SystemVersion.plist,
 * then hands them all to the constructor. The stored root is the Contents directory, so
 * getRootSubFile and getRootSubFilePath resolve paths against it. equals and hashCode cover the
 * same seven fields, so the class can serve as a set element or map key.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimulatorRuntime {
    @NotNull
    private final String myID;
    @NotNull
    private final String myVersion;
    @Nullable
    private final String myMinHostVersion;
    @Nullable
    private final String myMaxHostVersion;
    @Nullable
    private final String myBuildVersion;
    /**
     * Holds the Contents subdirectory rather than the bundle directory given to read, so relative
     * paths such as "Resources/profile.plist" resolve from here.
     */
    @NotNull
    private final File myRoot;
    /**
     * Kept as an unmodifiable view of the list given to the constructor, so callers cannot add or
     * remove family IDs through the getter.
     */
    @NotNull
    private final List<Integer> mySupportedDeviceFamilies;

    @NotNull
    public static SimulatorRuntime read(@NotNull File dir) throws InvalidSpecException, IOException {
        File contentsDir = new File(dir, "Contents");
        Plist infoPlist = PlistDriver.readAnyFormat(new File(contentsDir, "Info.plist"));
        @NonNls String id = infoPlist.getNotNullString("CFBundleIdentifier");

        Plist profilePlist = PlistDriver.readAnyFormat(new File(contentsDir, "Resources/profile.plist"));
        @NonNls String version = profilePlist.getNotNullString("defaultVersionString");
        @NonNls String name = infoPlist.getNotNullString("CFBundleName");
        // 11.4 runtimes from this Xcode build report 11.3 as their default version
        if (version.equals("11.3") && infoPlist.getNotNullString("DTXcodeBuild").equals("9P107g") &&
            (name.equals("iOS 11.4") || name.equals("tvOS 11.4"))) {
            version = "11.4";
        }
        String minHostVersion = profilePlist.getString("minHostVersion");
        String maxHostVersion = profilePlist.getString("maxHostVersion");

        // A missing supportedProductFamilyIDs key falls back to an empty list, which leaves the
        // runtime with no supported families rather than failing.
        List<Number> numbers = profilePlist.getAttributeList("supportedProductFamilyIDs", Number.class, Collections.<Number>emptyList());
        List<Integer> supportedDeviceFamilies = new ArrayList<Integer>(numbers.size());
        for (Number number : numbers) {
            // intValue narrows every Number to an int, so a stored 2.0 becomes 2 and a long beyond
            // int range would wrap.
            supportedDeviceFamilies.add(number.intValue());
        }

        File systemVersionFile = new File(contentsDir, "Resources/RuntimeRoot/System/Library/CoreServices/SystemVersion.plist");
        // The existence check plus the null test below mean a missing or unreadable file simply
        // leaves the build version null.
        Plist systemVersionPlist = systemVersionFile.exists() ? PlistDriver.readAnyFormatSafe(systemVersionFile) : null;
        @NonNls String buildVersion = null;
        if (systemVersionPlist != null) {
            buildVersion = systemVersionPlist.getString("ProductBuildVersion");
        }

        return new SimulatorRuntime(id, version, minHostVersion, maxHostVersion, buildVersion, supportedDeviceFamilies, contentsDir);
    }

    public SimulatorRuntime(@NotNull String id,
                            @NotNull String version,
                            @Nullable String minHostVersion,
                            @Nullable String maxHostVersion,
                            @Nullable String buildVersion,
                            @NotNull List<Integer> supportedDeviceFamilies,
                            @NotNull File root) {
        myID = id;
        myVersion = version;
        myMinHostVersion = minHostVersion;
        myMaxHostVersion = maxHostVersion;
        myBuildVersion = buildVersion;
        // The wrapper is a view rather than a copy, so a caller that later changes the original
        // list also changes what getSupportedDeviceFamilies returns.
        mySupportedDeviceFamilies = Collections.unmodifiableList(supportedDeviceFamilies);
        myRoot = root;
    }

    @NotNull
    public String getID() {
        return this.myID;
    }

    @NotNull
    public String getVersion() {
        return this.myVersion;
    }

    @Nullable
    public String getMinHostVersion() {
        return this.myMinHostVersion;
    }

    @Nullable
    public String getMaxHostVersion() {
        return this.myMaxHostVersion;
    }

    @Nullable
    public String getBuildVersion() {
        return this.myBuildVersion;
    }

    @NotNull
    public List<Integer> getSupportedDeviceFamilies() {
        return this.mySupportedDeviceFamilies;
    }

    @NotNull
    public File getRootSubFile(@Nullable String relativePath) {
        // A null path returns the Contents directory itself; for example, "Resources" gives
        // Contents/Resources under the bundle.
        return relativePath == null ? this.myRoot : new File(this.myRoot, relativePath);
    }

    @NotNull
    public String getRootSubFilePath(@NonNls @Nullable String relativePath) {
        return this.getRootSubFile(relativePath).getPath();
    }

    @Override
    @NonNls
    public String toString() {
        return "SimulatorRuntime{myID='" + this.myID + "', myVersion='" + this.myVersion + "', myMinHostVersion='" + this.myMinHostVersion + "', myMaxHostVersion='" + this.myMaxHostVersion + "', myBuildVersion='" + this.myBuildVersion + "', mySupportedDeviceFamilies=" + this.mySupportedDeviceFamilies + ", myRoot=" + this.myRoot + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SimulatorRuntime runtime = (SimulatorRuntime)o;
            if (!this.myID.equals(runtime.myID)) {
                return false;
            } else if (!this.myVersion.equals(runtime.myVersion)) {
                return false;
            } else if (!Objects.equals(this.myBuildVersion, runtime.myBuildVersion)) {
                return false;
            } else if (!Objects.equals(this.myMaxHostVersion, runtime.myMaxHostVersion)) {
                return false;
            } else if (!Objects.equals(this.myMinHostVersion, runtime.myMinHostVersion)) {
                return false;
            } else if (!this.mySupportedDeviceFamilies.equals(runtime.mySupportedDeviceFamilies)) {
                return false;
            } else {
                // Roots are compared through FileUtil rather than File.equals, matching the
                // FileUtil.fileHashCode used in hashCode so equal objects keep equal hashes.
                if (!FileUtil.filesEqual(this.myRoot, runtime.myRoot)) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields that equals checks in a 31-based chain; the nullable version strings go
        // through Objects.hashCode, which contributes 0 for null.
        int result = this.myID.hashCode();
        result = 31 * result + this.myVersion.hashCode();
        result = 31 * result + Objects.hashCode(this.myMinHostVersion);
        result = 31 * result + Objects.hashCode(this.myMaxHostVersion);
        result = 31 * result + Objects.hashCode(this.myBuildVersion);
        result = 31 * result + this.mySupportedDeviceFamilies.hashCode();
        result = 31 * result + FileUtil.fileHashCode(this.myRoot);
        return result;
    }
}
