// Stand-in for the host platform's BuildNumber: "CODE-1.2.3" with SNAPSHOT for a build made from sources.
package com.intellij.openapi.util;

public final class BuildNumber {
  private final String myProductCode;
  private final String myNumber;

  private BuildNumber(String productCode, String number) {
    myProductCode = productCode;
    myNumber = number;
  }

  public static BuildNumber fromString(String text) {
    // A null text throws here, unlike the platform, which returns null for it; the number is also
    // kept as plain text rather than parsed.
    int dash = text.indexOf('-');
    return dash < 0 ? new BuildNumber("", text) : new BuildNumber(text.substring(0, dash), text.substring(dash + 1));
  }

  public String getProductCode() {
    return myProductCode;
  }

  public boolean isSnapshot() {
    return myNumber.contains("SNAPSHOT");
  }

  public String asStringWithoutProductCode() {
    return myNumber;
  }

  public String asStringWithoutProductCodeAndSnapshot() {
    return myNumber.replace(".SNAPSHOT", "");
  }

  @Override
  public String toString() {
    return myProductCode.isEmpty() ? myNumber : myProductCode + "-" + myNumber;
  }

  public String asString() {
    return toString();
  }
}
