// Stand-in for the host platform's AnActionEvent: the context an action is updated and performed in.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final Presentation myPresentation;
  private final String myPlace;
  private final InputEvent myInputEvent;
  private UpdateSession myUpdateSession = UpdateSession.EMPTY;

  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation) {
    myInputEvent = inputEvent;
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
  }

  /**
   * The action manager and the modifiers are dropped in this stub, unlike the platform's event,
   * which keeps the modifiers for getModifiers.
   */
  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
                       ActionManager actionManager, int modifiers) {
    this(inputEvent, dataContext, place, presentation);
  }

  public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
    return new AnActionEvent(null, dataContext, place, presentation == null ? new Presentation() : presentation);
  }

  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public <T> T getData(DataKey<T> key) {
    return myDataContext.getData(key);
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public String getPlace() {
    return myPlace;
  }

  public InputEvent getInputEvent() {
    return myInputEvent;
  }

  /** The same event in another data context. */
  public AnActionEvent withDataContext(DataContext dataContext) {
    return new AnActionEvent(myInputEvent, dataContext, myPlace, myPresentation);
  }

  /**
   * The ui kind is ignored in this stub, while the platform's event keeps it.
   */
  public static AnActionEvent createEvent(AnAction action, DataContext dataContext, Presentation presentation, String place,
                                          ActionUiKind uiKind, InputEvent inputEvent) {
    return new AnActionEvent(inputEvent, dataContext, place, presentation == null ? action.getTemplatePresentation().clone() : presentation);
  }

  /** The event of an action performed by [inputEvent] (null when none) in [dataContext]. */
  public static AnActionEvent createFromInputEvent(InputEvent inputEvent, String place, Presentation presentation, DataContext dataContext) {
    return new AnActionEvent(inputEvent, dataContext, place, presentation == null ? new Presentation() : presentation);
  }

  /** The update this event belongs to: what the other actions' presentations are in it. */
  public UpdateSession getUpdateSession() {
    return myUpdateSession;
  }

  public void setUpdateSession(UpdateSession updateSession) {
    myUpdateSession = updateSession;
  }
}
