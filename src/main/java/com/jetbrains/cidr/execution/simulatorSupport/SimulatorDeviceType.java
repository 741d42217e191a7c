/*
 * Reads a simulator device-type bundle from disk into a value object. read opens two plists under
 * the bundle's Contents folder. The identifier and name come from the first plist, and the model,
 * families and architectures come from the second; all of them are then passed to the constructor.
 * The getters return read-only list views.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulator device type bundle (.simdevicetype): its identifier and name from Contents/Info.plist,
 * model, device families and architectures from Contents/Resources/profile.plist.
 */
public final class SimulatorDeviceType {
  @NotNull private final String myID;
  @NotNull private final String myName;
  @Nullable private final String myModelIdentifier;
  @NotNull private final List<Integer> mySupportedDeviceFamilies;
  @NotNull private final List<String> mySupportedArchs;

  public SimulatorDeviceType(@NotNull String id,
                             @NotNull String name,
                             @Nullable String modelIdentifier,
                             @NotNull List<Integer> supportedDeviceFamilies,
                             @NotNull List<String> supportedArchs) {
    myID = id;
    myName = name;
    myModelIdentifier = modelIdentifier;
    // The lists are wrapped, not copied, so later changes to the lists a caller passed in show
    // through. read passes freshly built lists, so its results share no storage with the plist.
    mySupportedDeviceFamilies = Collections.unmodifiableList(supportedDeviceFamilies);
    mySupportedArchs = Collections.unmodifiableList(supportedArchs);
  }

  public static @NotNull SimulatorDeviceType read(@NotNull File dir) throws InvalidSpecException, IOException {
    File contentsDir = new File(dir, "Contents");
    Plist infoPlist = PlistDriver.readAnyFormat(new File(contentsDir, "Info.plist"));
    // Both keys are required: unlike the model identifier read below, they have no fallback, so a
    // bundle lacking them fails the whole read.
    @NonNls String id = infoPlist.getNotNullString("CFBundleIdentifier");
    @NonNls String name = infoPlist.getNotNullString("CFBundleName");

    Plist profilePlist = PlistDriver.readAnyFormat(new File(contentsDir, "Resources/profile.plist"));
    // An absent key falls back to the empty list passed as default, which gives a device type with
    // no families.
    List<Number> numbers = profilePlist.getAttributeList("supportedProductFamilyIDs", Number.class, Collections.<Number>emptyList());
    List<Integer> families = new ArrayList<>(numbers.size());
    // Plist numbers can arrive as any Number subclass; intValue narrows each one, so a stored 2
    // becomes the Integer 2 whatever its boxed type.
    for (Number number : numbers) {
      families.add(number.intValue());
    }
    List<String> archs = profilePlist.getAttributeList("supportedArchs", String.class, Collections.<String>emptyList());
    // The architectures are copied so this device type does not hold the list the plist handed
    // out. The model identifier may be null.
    return new SimulatorDeviceType(id, name, profilePlist.getString("modelIdentifier"), families, new ArrayList<>(archs));
  }

  public @NotNull String getID() {
    return myID;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable String getModelIdentifier() {
    return myModelIdentifier;
  }

  public @NotNull List<Integer> getSupportedDeviceFamilies() {
    return mySupportedDeviceFamilies;
  }

  public @NotNull List<String> getSupportedArchs() {
    return mySupportedArchs;
  }

  @Override
  public String toString() {
    return myName + " (" + myID + ")";
  }
}
