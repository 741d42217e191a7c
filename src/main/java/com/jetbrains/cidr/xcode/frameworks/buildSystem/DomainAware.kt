package com.jetbrains.cidr.xcode.frameworks.buildSystem

/**
 * A spec that belongs to a domain (a platform name such as "iphoneos", or "default"); null means
 * no domain of its own.
 */
interface DomainAware {
  fun getDomain(): String?
}

/**
 * Whether the spec is meant for the requested domain: same domain, or both without one.
 */
fun DomainAware.isSuitableDomain(domain: String?): Boolean = getDomain() == domain
