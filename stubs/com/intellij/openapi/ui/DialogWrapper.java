// Stand-in for the host platform's DialogWrapper: in this headless host a shown dialog prints its title and
// content (see ConsoleForm) and reads typed lines: a control's number (and a value) edits it or presses it,
// `ok` or `cancel` closes the dialog.
package com.intellij.openapi.ui;

import com.intellij.idea.HostConsole;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBOptionButton;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  /** The key an action is marked with to be the dialog's default button. */
  public static final String DEFAULT_ACTION = "DefaultAction";

  /** An action of the dialog's buttons. */
  public abstract static class DialogWrapperAction extends AbstractAction {
    protected DialogWrapperAction(String name) {
      super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }

  /** The window side of the dialog: here only its root pane. */
  public static final class DialogWrapperPeer {
    private final JRootPane myRootPane = new JRootPane();

    public JRootPane getRootPane() {
      return myRootPane;
    }
  }

  private final Project myProject;
  private final Disposable myDisposable = Disposer.newDisposable("DialogWrapper");
  private final JPanel myContentPane = new JPanel(new BorderLayout());
  private final DialogWrapperPeer myPeer = new DialogWrapperPeer();
  private final JLabel myErrorLabel = new JLabel();
  private String myTitle = "";
  private int myExitCode = CANCEL_EXIT_CODE;
  private volatile boolean myClosed;
  private boolean myInitialized;
  protected Action myOKAction;
  private Action myCancelAction;

  protected DialogWrapper(Project project, boolean canBeParent) {
    myProject = project;
  }

  protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
    this(project, canBeParent);
  }

  /** Whom a dialog blocks while shown. */
  public enum IdeModalityType { IDE, PROJECT, MODELESS }

  /** The component to focus when the dialog opens; null for the default. */
  public JComponent getPreferredFocusedComponent() {
    return null;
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
    JPanel north = new JPanel(new BorderLayout());
    JComponent title = createTitlePane();
    if (title != null) north.add(title, BorderLayout.NORTH);
    JComponent northPanel = createNorthPanel();
    if (northPanel != null) north.add(northPanel, BorderLayout.CENTER);
    myContentPane.add(north, BorderLayout.NORTH);
    JComponent center = createCenterPanel();
    if (center != null) myContentPane.add(center, BorderLayout.CENTER);
    JComponent south = createSouthPanel();
    if (south != null) myContentPane.add(south, BorderLayout.SOUTH);
    myPeer.getRootPane().getContentPane().add(myContentPane);
  }

  protected abstract JComponent createCenterPanel();

  /** Sizes the dialog's window to its content's preferred size. */
  public void pack() {
    myContentPane.setSize(myContentPane.getPreferredSize());
    myContentPane.validate();
  }

  protected JComponent createNorthPanel() {
    return null;
  }

  protected JComponent createTitlePane() {
    return null;
  }

  /** The error text line, then the buttons of createLeftSideActions and createActions. */
  protected JComponent createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel errorRow = new JPanel(new BorderLayout());
    errorRow.add(myErrorLabel);
    JPanel errorHolder = new JPanel(new BorderLayout());
    errorHolder.add(errorRow);
    JPanel errorArea = new JPanel(new BorderLayout());
    errorArea.add(errorHolder);
    errorArea.setVisible(false);
    panel.add(errorArea, BorderLayout.NORTH);
    JPanel buttons = new JPanel(new FlowLayout());
    for (Action action : createLeftSideActions()) buttons.add(createJButtonForAction(action));
    for (Action action : createActions()) buttons.add(createJButtonForAction(action));
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  protected Action[] createLeftSideActions() {
    return new Action[0];
  }

  protected JButton createJButtonForAction(Action action) {
    return action instanceof OptionAction ? new JBOptionButton(action, ((OptionAction)action).getOptions()) : new JButton(action);
  }

  /** Presses the dialog's default button, its OK action. */
  public void clickDefaultButton() {
    Action action = getOKAction();
    if (action.isEnabled()) action.actionPerformed(new java.awt.event.ActionEvent(myContentPane, java.awt.event.ActionEvent.ACTION_PERFORMED, "default"));
  }

  public Action getOKAction() {
    if (myOKAction == null) {
      myOKAction = new DialogWrapperAction("OK") {
        @Override
        protected void doAction(ActionEvent e) {
          doOKAction();
        }
      };
    }
    return myOKAction;
  }

  public Action getCancelAction() {
    if (myCancelAction == null) {
      myCancelAction = new DialogWrapperAction("Cancel") {
        @Override
        protected void doAction(ActionEvent e) {
          doCancelAction();
        }
      };
    }
    return myCancelAction;
  }

  protected Action getHelpAction() {
    return new DialogWrapperAction("Help") {
      @Override
      protected void doAction(ActionEvent e) {
      }
    };
  }

  protected String getHelpId() {
    return null;
  }

  protected boolean shouldAddErrorNearButtons() {
    return false;
  }

  /** Shows the text on the error line (hidden when null); the label sits three containers deep in that line. */
  protected void setErrorText(String text) {
    myErrorLabel.setText(text == null ? "" : text);
    if (myErrorLabel.getParent() != null) myErrorLabel.getParent().getParent().getParent().setVisible(text != null);
  }

  public DialogWrapperPeer getPeer() {
    return myPeer;
  }

  /** The dialog's window; this host opens none. */
  public Window getWindow() {
    return null;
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

  /** A typed line the dialog handles itself (other than ok, cancel and control numbers); false when it does not know it. */
  protected boolean handleConsoleCommand(String line) {
    return false;
  }

  /** Shows the dialog modally: the lines typed while it is open are its own. */
  public void show() {
    HostConsole.showDialog(this::showOnConsole);
  }

  /** Prints the dialog and reads typed lines until it is closed (or the input ends, which cancels it). */
  private void showOnConsole() {
    init();
    com.intellij.util.ui.update.UiNotifyConnector.fireShown(myContentPane);
    ConsoleForm form = new ConsoleForm(myContentPane);
    HostConsole.getOutput().println("[" + myTitle + "]");
    form.print(HostConsole.getOutput());
    while (!myClosed) {
      String line = HostConsole.ask("ok, cancel or <number> [value]: ");
      if (myClosed && line != null) {
        HostConsole.unread(line);
        break;
      }
      try {
        if (line == null || line.trim().equalsIgnoreCase("cancel")) doCancelAction();
        else if (line.trim().equalsIgnoreCase("ok")) doOKAction();
        else if (handleConsoleCommand(line.trim())) {
          if (!myClosed) form.print(HostConsole.getOutput());
        }
        // a popup shown over the dialog (a chooser a control opened) takes the launcher's popup commands
        else if (line.trim().startsWith("popup")) {
          com.intellij.ui.popup.PopupConsole.command(line.trim().substring("popup".length()), HostConsole.getOutput());
          if (!myClosed) form.print(HostConsole.getOutput());
        }
        // an empty line runs the UI events queued meanwhile (a shown modal dialog pumps them), and those that follow from them
        // while they come (work an event hands to another thread comes back as a later event), then prints the dialog again,
        // as its content now is
        else if (line.isBlank()) {
          java.awt.EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
          int passes = 0;
          do {
            java.awt.SecondaryLoop loop = queue.createSecondaryLoop();
            javax.swing.SwingUtilities.invokeLater(loop::exit);
            loop.enter();
            java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
          }
          while (queue.peekEvent() != null && ++passes < 10);
          form.print(HostConsole.getOutput());
        }
        else {
          HostConsole.getOutput().println(form.edit(line.trim()));
        }
      }
      catch (RuntimeException e) {
        HostConsole.getOutput().println("Error: " + e.getMessage());
      }
    }
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public void doOKAction() {
    applyFields(myContentPane);
    close(OK_EXIT_CODE);
  }

  /** Writes the values of the UI DSL panels in the dialog back to what they are bound to. */
  private static void applyFields(java.awt.Container container) {
    for (java.awt.Component child : container.getComponents()) {
      if (child instanceof DialogPanel) ((DialogPanel)child).apply();
      else if (child instanceof java.awt.Container) applyFields((java.awt.Container)child);
    }
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    if (myClosed) return;
    myClosed = true;
    myExitCode = exitCode;
    disposeIfNeeded();
  }

  /** Disposes the dialog as it closes. */
  protected void disposeIfNeeded() {
    dispose();
  }

  /** The key the dialog's size and place are kept under; null keeps none. */
  protected String getDimensionServiceKey() {
    return null;
  }

  protected void dispose() {
    Disposer.dispose(myDisposable);
  }

  protected DialogWrapper(Project project, java.awt.Component parentComponent, boolean canBeParent, IdeModalityType ideModalityType) {
    this(project, canBeParent);
  }

  private boolean myResizable = true;
  private com.intellij.openapi.util.Computable<java.awt.Point> myInitialLocationCallback;

  /** Where the dialog's window is first placed; this host opens no window, so it is only kept. */
  public void setInitialLocationCallback(com.intellij.openapi.util.Computable<java.awt.Point> callback) {
    myInitialLocationCallback = callback;
  }

  public com.intellij.openapi.util.Computable<java.awt.Point> getInitialLocationCallback() {
    return myInitialLocationCallback;
  }

  /** The size the window first gets; null for its content's preferred size. */
  protected java.awt.Dimension getInitialSize() {
    return null;
  }

  /** The size of the dialog's content. */
  public java.awt.Dimension getSize() {
    return myContentPane.getSize();
  }

  public void setResizable(boolean resizable) {
    myResizable = resizable;
  }

  public boolean isResizable() {
    return myResizable;
  }
}
