// Stand-in for the host platform's ActionIdProvider: an action that names the id its usage is recorded under.
package com.intellij.internal.statistic.collectors.fus.actions.persistence

interface ActionIdProvider {
  fun getId(): String?
}
