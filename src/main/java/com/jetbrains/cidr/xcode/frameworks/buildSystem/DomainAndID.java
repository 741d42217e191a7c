/*
 * Splits a spec reference at its first colon into a domain and an identifier.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A spec reference "domain:identifier", or a bare identifier with no domain.
 */
public final class DomainAndID {
  @Nullable private final String myDomain;
  @NotNull private final String myId;

  public DomainAndID(@NonNls @NotNull String ref) {
    // Only the first colon splits: "a:b:c" gives domain "a" and id "b:c", and ":x" gives an empty
    // domain, not null.
    final int colon = ref.indexOf(':');
    myDomain = colon < 0 ? null : ref.substring(0, colon);
    myId = colon < 0 ? ref : ref.substring(colon + 1);
  }

  @Nullable
  public String getDomain() {
    return myDomain;
  }

  @NotNull
  public String getId() {
    return myId;
  }
}
