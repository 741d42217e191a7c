/*
 * Lists the supported Xcode language ids; findById scans all constants and returns null for an
 * unknown or null id, since equals against null is false.
 */
package com.jetbrains.cidr.xcode.frameworks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AppleLanguage {
  C("xcode.lang.c"),
  CPP("xcode.lang.cpp"),
  OBJC("xcode.lang.objc"),
  OBJCPP("xcode.lang.objcpp"),
  REZ("xcode.lang.rez");

  @NotNull private final String myId;

  AppleLanguage(String id) {
    myId = id;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @Nullable
  public static AppleLanguage findById(@Nullable String id) {
    for (AppleLanguage language : values()) {
      if (language.myId.equals(id)) {
        return language;
      }
    }
    return null;
  }
}
