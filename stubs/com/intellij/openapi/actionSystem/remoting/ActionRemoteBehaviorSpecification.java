// Stand-in for the host platform's ActionRemoteBehaviorSpecification: how an action behaves in a remote session.
package com.intellij.openapi.actionSystem.remoting;

public interface ActionRemoteBehaviorSpecification {
  /** The action is not offered in a remote session. */
  interface Disabled extends ActionRemoteBehaviorSpecification {
  }

  /** The action runs on the front end. */
  interface Frontend extends ActionRemoteBehaviorSpecification {
  }

  /** Where the action runs. */
  default ActionRemoteBehavior getBehavior() {
    return ActionRemoteBehavior.FrontendOnly;
  }
}
