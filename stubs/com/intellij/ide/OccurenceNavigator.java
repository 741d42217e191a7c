// Stand-in for the host platform's OccurenceNavigator: steps to the next or previous occurrence a view shows.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.pom.Navigatable;

public interface OccurenceNavigator {
  boolean hasNextOccurence();

  boolean hasPreviousOccurence();

  OccurenceInfo goNextOccurence();

  OccurenceInfo goPreviousOccurence();

  String getNextOccurenceActionName();

  String getPreviousOccurenceActionName();

  default ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  class OccurenceInfo {
    private final Navigatable myNavigateable;
    private final int myOccurenceNumber;
    private final int myOccurencesCount;

    public OccurenceInfo(Navigatable navigateable, int occurenceNumber, int occurencesCount) {
      myNavigateable = navigateable;
      myOccurenceNumber = occurenceNumber;
      myOccurencesCount = occurencesCount;
    }

    public static OccurenceInfo position(int occurenceNumber, int occurencesCount) {
      return new OccurenceInfo(null, occurenceNumber, occurencesCount);
    }

    public Navigatable getNavigateable() {
      return myNavigateable;
    }

    public int getOccurenceNumber() {
      return myOccurenceNumber;
    }

    public int getOccurencesCount() {
      return myOccurencesCount;
    }
  }
}
