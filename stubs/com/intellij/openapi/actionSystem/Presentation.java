// Stand-in for the host platform's Presentation: an action's text, description, icon and state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Keeps the text, description, icon and flags as plain fields and, unlike the platform's
 * Presentation, fires no property change events when they change.
 */
public final class Presentation implements Cloneable {
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public Presentation() {
  }

  public Presentation(String text) {
    myText = text;
  }

  public String getText() { return myText; }

  public void setText(String text) { myText = text; }

  /**
   * Reads the supplier once, here, whereas the platform keeps it and reads it again each time the
   * text is asked for.
   */
  public void setText(java.util.function.Supplier<String> text) { myText = text.get(); }

  public String getDescription() { return myDescription == null && myDescriptionSupplier != null ? myDescriptionSupplier.get() : myDescription; }

  public void setDescription(String description) { myDescription = description; myDescriptionSupplier = null; }

  /** The description, worked out each time it is read. */
  public void setDescription(java.util.function.Supplier<String> description) { myDescriptionSupplier = description; myDescription = null; }

  private java.util.function.Supplier<String> myDescriptionSupplier;

  public Icon getIcon() { return myIcon; }

  public void setIcon(Icon icon) { myIcon = icon; }

  public boolean isEnabled() { return myEnabled; }

  public void setEnabled(boolean enabled) { myEnabled = enabled; }

  public boolean isVisible() { return myVisible; }

  public void setVisible(boolean visible) { myVisible = visible; }

  public boolean isEnabledAndVisible() { return myEnabled && myVisible; }

  public void setEnabledAndVisible(boolean value) {
    myEnabled = value;
    myVisible = value;
  }

  private java.util.Map<com.intellij.openapi.util.Key<?>, Object> myClientProperties = new java.util.HashMap<>();

  /** A value kept with the presentation (and its copies) under the key; null removes it. */
  public <T> void putClientProperty(com.intellij.openapi.util.Key<T> key, T value) {
    if (value == null) myClientProperties.remove(key);
    else myClientProperties.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(com.intellij.openapi.util.Key<T> key) {
    return (T)myClientProperties.get(key);
  }

  @Override
  public Presentation clone() {
    try {
      Presentation copy = (Presentation)super.clone();
      copy.myClientProperties = new java.util.HashMap<>(myClientProperties);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
