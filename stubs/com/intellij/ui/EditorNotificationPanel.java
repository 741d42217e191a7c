// Stand-in for the host platform's EditorNotificationPanel: a strip above an editor with a message and action links.
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
  public enum Status { Info, Success, Warning, Error, Promo }

  /** A link of the panel: its text and what a click runs. */
  public static final class ActionLink {
    public final String text;
    public final Runnable action;
    public final boolean showInIntentionMenu;

    ActionLink(String text, Runnable action, boolean showInIntentionMenu) {
      this.text = text;
      this.action = action;
      this.showInIntentionMenu = showInIntentionMenu;
    }
  }

  private final FileEditor myFileEditor;
  private final Status myStatus;
  private final JLabel myLabel = new JLabel();
  private final List<ActionLink> myLinks = new ArrayList<>();

  public EditorNotificationPanel(FileEditor fileEditor, Status status) {
    myFileEditor = fileEditor;
    myStatus = status;
    add(myLabel);
  }

  public EditorNotificationPanel() {
    this(null, Status.Info);
  }

  public Status getStatus() {
    return myStatus;
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  public ActionLink createActionLabel(String text, Runnable action, boolean showInIntentionMenu) {
    ActionLink link = new ActionLink(text, action, showInIntentionMenu);
    myLinks.add(link);
    // This label ignores clicks, so the action runs only for callers that take it from
    // getActionLinks; the platform's link runs it on a click.
    add(new JLabel(text));
    return link;
  }

  public List<ActionLink> getActionLinks() {
    return myLinks;
  }
}
