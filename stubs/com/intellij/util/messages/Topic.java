// Stand-in for the host platform's Topic: a named channel on a message bus, typed by its listener interface.
package com.intellij.util.messages;

/**
 * Holds a topic's name, listener class and direction; constructors without a direction use
 * TO_CHILDREN, those without a name the class's simple name.
 */
public class Topic<L> {
  public enum BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  private final String myDisplayName;
  private final Class<L> myListenerClass;
  private final BroadcastDirection myDirection;

  public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
    myDirection = direction;
  }

  public Topic(String displayName, Class<L> listenerClass) {
    this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public Topic(Class<L> listenerClass) {
    this(listenerClass.getSimpleName(), listenerClass);
  }

  public Topic(Class<L> listenerClass, BroadcastDirection direction) {
    this(listenerClass.getSimpleName(), listenerClass, direction);
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  public BroadcastDirection getBroadcastDirection() {
    return myDirection;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
