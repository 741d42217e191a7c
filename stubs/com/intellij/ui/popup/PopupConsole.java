// Stand-in for the host's popups in this headless host: a shown list popup is printed to the console, and the
// launcher's `popup` command works the one open last: `popup` prints it, `popup type <text>` types into its search,
// `popup select <n>` selects item n, `popup choose <n>` chooses it, `popup expand <n>` opens its submenu, `popup cancel`
// closes it.
package com.intellij.ui.popup;

import com.intellij.idea.HostConsole;
import com.intellij.ui.popup.list.ListPopupImpl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class PopupConsole {
  private static final List<WizardPopup> ourOpen = new ArrayList<>();

  private PopupConsole() {
  }

  static synchronized void shown(WizardPopup popup) {
    ourOpen.remove(popup);
    ourOpen.add(popup);
    print(popup, HostConsole.getOutput());
  }

  static synchronized void closed(WizardPopup popup) {
    if (ourOpen.remove(popup)) HostConsole.getOutput().println("Popup closed");
  }

  public static synchronized void changed(WizardPopup popup) {
    if (!ourOpen.isEmpty() && ourOpen.get(ourOpen.size() - 1) == popup) print(popup, HostConsole.getOutput());
  }

  /** The popup open last, or null. */
  public static synchronized WizardPopup getCurrent() {
    return ourOpen.isEmpty() ? null : ourOpen.get(ourOpen.size() - 1);
  }

  private static void print(WizardPopup popup, PrintStream out) {
    for (String line : popup.describe()) out.println(line);
  }

  /** Runs one `popup` command with [args] (what follows the word popup); call it on the UI thread. */
  public static void command(String args, PrintStream out) {
    WizardPopup popup = getCurrent();
    if (popup == null) {
      out.println("No popup is open");
      return;
    }
    String[] words = args.trim().split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    try {
      switch (words[0]) {
        case "" -> print(popup, out);
        case "cancel" -> popup.cancel();
        case "type" -> list(popup).typeFilter(rest);
        case "select" -> list(popup).select(Integer.parseInt(rest.trim()) - 1);
        case "choose" -> {
          list(popup).choose(Integer.parseInt(rest.trim()) - 1);
          // as after an action run by id, the next command waits for what the action chosen set going (the popup or dialog it opens)
          HostConsole.settle();
        }
        case "expand" -> list(popup).expand(Integer.parseInt(rest.trim()) - 1);
        default -> out.println("Unknown popup command: " + words[0] + " (popup [type <text> | select <n> | choose <n> | expand <n> | cancel])");
      }
    }
    catch (RuntimeException e) {
      out.println("Error: " + e.getMessage());
    }
  }

  private static ListPopupImpl list(WizardPopup popup) {
    if (popup instanceof ListPopupImpl list) return list;
    throw new IllegalStateException("The open popup has no list");
  }
}
