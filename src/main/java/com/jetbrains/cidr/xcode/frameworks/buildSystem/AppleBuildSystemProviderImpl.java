/*
 * Implements identifier lookup over the getBuildSystems list that subclasses supply, falling back
 * to an optional parent. Lookups by type and by reference both reduce to the identifier lookup.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.Nullable;

/**
 * Finds build systems among its own first (same domain, then any without a domain) and then asks
 * the parent provider (a platform asks the SDK manager).
 */
public abstract class AppleBuildSystemProviderImpl implements AppleBuildSystemProvider {
  /**
   * When this is null the chain ends, and a miss returns null.
   */
  @Nullable private final AppleBuildSystemProvider myParent;

  protected AppleBuildSystemProviderImpl(@Nullable AppleBuildSystemProvider parent) {
    myParent = parent;
  }

  @Nullable
  @Override
  public AppleBuildSystem findBuildSystem(@Nullable AppleBuildSystem.Type type, @Nullable String domain) {
    return type == null ? null : findBuildSystem(type.getId(), domain);
  }

  @Nullable
  @Override
  public AppleBuildSystem findBuildSystem(@Nullable String id, @Nullable String domain) {
    if (id == null) return null;
    AppleBuildSystem withoutDomain = null;
    for (AppleBuildSystem each : getBuildSystems()) {
      if (!id.equals(each.getId())) continue;
      // An exact domain match returns at once, while the first spec without a domain is only kept
      // as a fallback. Example: with id "x", domain "iphoneos" and entries [x/null, x/iphoneos],
      // the second entry is returned.
      if (DomainAwareKt.isSuitableDomain(each, domain)) return each;
      if (withoutDomain == null && each.getDomain() == null) withoutDomain = each;
    }
    if (withoutDomain != null) return withoutDomain;
    return myParent == null ? null : myParent.findBuildSystem(id, domain);
  }

  @Nullable
  @Override
  public AppleBuildSystem findBuildSystemByRef(@Nullable String ref) {
    if (ref == null) return null;
    final DomainAndID domainAndID = new DomainAndID(ref);
    // A reference without a domain part searches this provider's own domain; "iphoneos:foo"
    // searches domain "iphoneos".
    return findBuildSystem(domainAndID.getId(), domainAndID.getDomain() != null ? domainAndID.getDomain() : getDomain());
  }
}
