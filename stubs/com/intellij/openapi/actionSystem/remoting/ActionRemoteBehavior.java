// Stand-in for the host platform's ActionRemoteBehavior: where an action runs when the IDE is split in front end and backend.
package com.intellij.openapi.actionSystem.remoting;

public enum ActionRemoteBehavior {
  FrontendOnly,
  BackendOnly,
  FrontendThenBackend,
  BackendThenFrontend
}
