// Stand-in for the host platform's JBTerminalPanel: the panel a terminal session is drawn in.
package com.intellij.terminal;

import javax.swing.JPanel;

public class JBTerminalPanel extends JPanel {
}
