// Stand-in for the host platform's XDebugSessionImpl: keeps the current stack and frame and the suspend context, tells
// its listeners when the program pauses, when the frame changes and when the session stops.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebugSessionImpl implements XDebugSession {
  private final String mySessionName;
  private final List<XDebugSessionListener> myListeners = new CopyOnWriteArrayList<>();
  private volatile XExecutionStack myCurrentExecutionStack;
  private volatile XStackFrame myCurrentStackFrame;
  private volatile boolean myStopped;
  private volatile XSuspendContext mySuspendContext;

  public XDebugSessionImpl(String sessionName) {
    mySessionName = sessionName;
  }

  @Override
  public String getSessionName() {
    return mySessionName;
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  @Override
  public void stop() {
    if (myStopped) return;
    myStopped = true;
    mySuspendContext = null;
    for (XDebugSessionListener listener : myListeners) listener.sessionStopped();
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removeSessionListener(XDebugSessionListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public XSuspendContext getSuspendContext() {
    return mySuspendContext;
  }

  /** The program paused in [suspendContext]: its active stack's top frame becomes the current one, and the listeners are told. */
  public void positionReached(XSuspendContext suspendContext) {
    mySuspendContext = suspendContext;
    XExecutionStack active = suspendContext.getActiveExecutionStack();
    myCurrentExecutionStack = active;
    myCurrentStackFrame = active == null ? null : active.getTopFrame();
    for (XDebugSessionListener listener : myListeners) listener.sessionPaused();
  }

  public XExecutionStack getCurrentExecutionStack() {
    return myCurrentExecutionStack;
  }

  public XStackFrame getCurrentStackFrame() {
    return myCurrentStackFrame;
  }

  /** Makes [frame] of [stack] the current one and tells the listeners. */
  public void setCurrentStackFrame(XExecutionStack stack, XStackFrame frame) {
    myCurrentExecutionStack = stack;
    myCurrentStackFrame = frame;
    for (XDebugSessionListener listener : myListeners) listener.stackFrameChanged();
  }
}
