// Stand-in for the host platform's DialogWrapper: in this headless host a shown dialog prints its title and
// content (see ConsoleForm) and reads typed lines: a control's number (and a value) edits it, `ok` or `cancel` closes it.
package com.intellij.openapi.ui;

import com.intellij.idea.HostConsole;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final Project myProject;
  private final Disposable myDisposable = Disposer.newDisposable("DialogWrapper");
  private final JPanel myContentPane = new JPanel(new BorderLayout());
  private String myTitle = "";
  private int myExitCode = CANCEL_EXIT_CODE;
  private boolean myClosed;
  private boolean myInitialized;

  protected DialogWrapper(Project project, boolean canBeParent) {
    myProject = project;
  }

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  protected DialogWrapper(boolean canBeParent) {
    this(null, canBeParent);
  }

  protected void init() {
    if (myInitialized) return;
    myInitialized = true;
    JComponent north = createNorthPanel();
    if (north != null) myContentPane.add(north, BorderLayout.NORTH);
    JComponent center = createCenterPanel();
    if (center != null) myContentPane.add(center, BorderLayout.CENTER);
  }

  protected abstract JComponent createCenterPanel();

  protected JComponent createNorthPanel() {
    return null;
  }

  public Project getProject() {
    return myProject;
  }

  public JComponent getContentPane() {
    return myContentPane;
  }

  public Disposable getDisposable() {
    return myDisposable;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public boolean isDisposed() {
    return Disposer.isDisposed(myDisposable);
  }

  /** Prints the dialog and reads typed lines until it is closed (or the input ends, which cancels it). */
  public void show() {
    init();
    com.intellij.util.ui.update.UiNotifyConnector.fireShown(myContentPane);
    ConsoleForm form = new ConsoleForm(myContentPane);
    HostConsole.getOutput().println("[" + myTitle + "]");
    form.print(HostConsole.getOutput());
    while (!myClosed) {
      String line = HostConsole.ask("ok, cancel or <number> [value]: ");
      if (line == null || line.trim().equalsIgnoreCase("cancel")) doCancelAction();
      else if (line.trim().equalsIgnoreCase("ok")) doOKAction();
      else if (!line.isBlank()) {
        String message = form.edit(line.trim());
        HostConsole.getOutput().println(message);
      }
    }
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    if (myClosed) return;
    myClosed = true;
    myExitCode = exitCode;
    dispose();
  }

  protected void dispose() {
    Disposer.dispose(myDisposable);
  }
}
