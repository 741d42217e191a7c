/*
 * Lets the user pick the Xcode installation to use and switch automatic cache downloads on or off,
 * with the cache flag stored as an application-wide property. createComponent builds the panel;
 * reset then fills the combo through refreshInstallations, which rebuilds the list model and
 * recomputes the warning label. isModified and apply compare the combo selection with the running
 * installation and the checkbox with the stored property, and apply offers a restart when the
 * installation differs. reset and apply use the checkbox directly, so createComponent must run
 * before them.
 */
package com.jetbrains.cidr;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperDialog;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeDiscoverer;
import com.jetbrains.cidr.xcode.XcodeInstallation;
import com.jetbrains.cidr.xcode.XcodeSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XcodeConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  /**
   * Stays true only until the first reset, which picks the saved path; every later reset falls
   * back to the running installation.
   */
  private boolean isInitializationReset = true;
  /**
   * Null until createComponent runs; getSelectedInstallation checks for this, so isModified can be
   * called before the UI exists.
   */
  private ComboboxWithBrowseButton myCombo;
  private JBLabel myInfoLabel;
  private JBCheckBox myDownloadCachesCheckBox;

  /**
   * The property is written only as true (apply unsets it otherwise), so isTrueValue returns false
   * both when the box is unchecked and when it was never set.
   */
  public static final String AUTOMATICALLY_DOWNLOAD_KEY = "com.jetbrains.cidr.ZipCacheDownloader.shouldDownload";

  @Override
  public @NotNull String getId() {
    return "XcodeSettings";
  }

  @Override
  public @Nls String getDisplayName() {
    return CocoaCommonBundle.message("xcode");
  }

  @Override
  public String getHelpTopic() {
    return "Settings_Xcode";
  }

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel(new GridBagLayout());
    // Column 0 holds right-aligned labels, and column 1 takes all the extra width and fills it
    // horizontally.
    GridBag bag = new GridBag()
            .setDefaultPaddingX(0, 8)
            .setDefaultPaddingY(0, 8)
            .setDefaultAnchor(0, GridBagConstraints.EAST)
            .setDefaultAnchor(1, GridBagConstraints.WEST)
            .setDefaultWeightX(1, 1.0)
            .setDefaultFill(GridBagConstraints.HORIZONTAL);

    myDownloadCachesCheckBox = new JBCheckBox(CocoaCommonBundle.message("settings.xcode.download.caches.automatically.title"));
    panel.add(
            UI.PanelFactory.panel(myDownloadCachesCheckBox).
                    withComment(CocoaCommonBundle.message("settings.xcode.download.caches.automatically.hint")).createPanel(),
            bag.nextLine().coverLine().insets(-1, -1, 8, -1));

    myInfoLabel = new JBLabel(UIUtil.ComponentStyle.SMALL);

    myCombo = new ComboboxWithBrowseButton();
    // Files and folders can be chosen, but isFileSelectable accepts only a directory whose
    // extension is "app", compared with FileUtil.namesEqual, so only an application bundle can be
    // picked.
    FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false) {
      @Override
      public boolean isFileSelectable(@Nullable VirtualFile file) {
        return file != null && file.isDirectory() && FileUtil.namesEqual("app", file.getExtension());
      }
    }.withTitle(CocoaCommonBundle.message("select.xcode.application"));
    // getText gives the chooser its starting location from the selected installation's application
    // path; setText maps the chosen bundle to its base path and rebuilds the list with that entry
    // selected.
    myCombo.addBrowseFolderListener(null, descriptor, new TextComponentAccessor<JComboBox>() {
      @Override
      public String getText(JComboBox component) {
        XcodeInstallation installation = getSelectedInstallation();
        return installation != null ? installation.getApplicationFilePath() : null;
      }

      @Override
      public void setText(JComboBox component, @NotNull String text) {
        refreshInstallations(XcodeDiscoverer.getInstance().getXcodeAppBaseFile(new File(text)).getPath());
      }
    });
    myCombo.getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Items that are not XcodeInstallation, such as a null selection, render as empty cells.
        if (value instanceof XcodeInstallation) {
          XcodeInstallation installation = (XcodeInstallation)value;

          boolean installed = installation.isInstalled();
          // isSupportedVersion returns null for a supported version and an error message
          // otherwise.
          boolean supported = installation.isSupportedVersion() == null;

          SimpleTextAttributes attributes = !installed || !supported
                                            ? SimpleTextAttributes.ERROR_ATTRIBUTES
                                            : SimpleTextAttributes.REGULAR_ATTRIBUTES;

          append(installation.getDisplayVersion(), attributes);
          // A missing installation is reported instead of an unsupported one, so at most one
          // status suffix follows the version.
          if (!installed) {
            append(" ");
            append(CocoaCommonBundle.message("settings.xcode.version.not.found"), attributes);
          }
          else if (!supported) {
            append(" ");
            append(CocoaCommonBundle.message("settings.xcode.version.not.supported"), attributes);
          }
          append(" ");
          append(installation.getBasePath(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
        }
      }
    });

    JLabel label = new JLabel(CocoaCommonBundle.message("settings.selected.xcode"));
    panel.add(label, bag.nextLine().next());
    panel.add(myCombo, bag.next());

    String toolchainDisplayName = Xcode.getInstance().getToolchainDisplayName();
    // The toolchain row is added only when the toolchain name has visible text.
    if (!StringUtil.isEmptyOrSpaces(toolchainDisplayName)) {
      JBLabel jbLabel = new JBLabel(UIUtil.ComponentStyle.SMALL);
      jbLabel.setText(CocoaCommonBundle.message("settings.selected.toolchain", toolchainDisplayName));
      panel.add(jbLabel, bag.nextLine().coverLine());
    }
    panel.add(myInfoLabel, bag.nextLine().coverLine().insets(16, -1, -1, -1));

    myCombo.getComboBox().addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateInfoLabel();
      }
    });

    // Placing the grid at NORTH keeps it at its preferred height at the top of the page instead of
    // stretching it over the whole page.
    JPanel panel1 = new JPanel(new BorderLayout());
    panel1.add(panel, BorderLayout.NORTH);
    return panel1;
  }

  @Override
  public boolean isModified() {
    // Before createComponent both operands are false, because no installation can be selected and
    // the checkbox is null.
    return isInstallationChanged() ||
           myDownloadCachesCheckBox != null &&
           PropertiesComponent.getInstance().isTrueValue(AUTOMATICALLY_DOWNLOAD_KEY) != myDownloadCachesCheckBox.isSelected();
  }

  /**
   * Compares with the installation the IDE is running now, not the saved path, so with no
   * selection nothing counts as changed.
   */
  private boolean isInstallationChanged() {
    XcodeInstallation installation = getSelectedInstallation();
    return installation != null &&
           !Xcode.getInstance().getInstallation().equals(installation);
  }

  private void updateInfoLabel() {
    // The restart notice and the version error are joined by a blank line when both apply; for
    // example, choosing an unsupported, different Xcode shows both messages.
    HtmlBuilder builder = new HtmlBuilder();
    if (isInstallationChanged()) {
      builder.append(CocoaCommonBundle.message("settings.xcode.restart.required"));
    }
    XcodeInstallation installation = getSelectedInstallation();
    if (installation != null) {
      HtmlBuilder error = installation.isSupportedVersion();
      if (error != null) {
        if (!builder.isEmpty()) {
          builder.br().br();
        }
        builder.append(error);
      }
    }

    // With no message the label is hidden, so no warning icon is left on an empty row.
    if (builder.isEmpty()) {
      myInfoLabel.setVisible(false);
    }
    else {
      myInfoLabel.setText(builder.wrapWithHtmlBody().toString());
      myInfoLabel.setIcon(AllIcons.General.BalloonWarning);
      myInfoLabel.setVerticalTextPosition(SwingConstants.TOP);
      myInfoLabel.setVisible(true);
    }
  }

  @Override
  public void apply() {
    final PropertiesComponent instance = PropertiesComponent.getInstance();
    // Unchecking removes the key instead of storing false.
    if (myDownloadCachesCheckBox.isSelected()) instance.setValue(AUTOMATICALLY_DOWNLOAD_KEY, true);
    else instance.unsetValue(AUTOMATICALLY_DOWNLOAD_KEY);

    String basePath = getSelectedBasePath();
    // The cache flag above has already been saved even when this early return leaves the Xcode
    // path untouched.
    if (basePath == null) return;
    XcodeSettings.getInstance().setSelectedXcodeBasePath(basePath);

    // Because the check is against the running installation, choosing "later" and applying again
    // asks for a restart once more.
    if (isInstallationChanged()) {
      showRestartDialog();
    }
  }

  private void showRestartDialog() {
    if (Messages.YES ==
        Messages.showYesNoDialog(CocoaCommonBundle.message("settings.xcode.restart.required"), "",
                                 CocoaCommonBundle.message("xcode.configurable.restart"),
                                 CocoaCommonBundle.message("xcode.configurable.later"),
                                 Messages.getQuestionIcon())) {
      final ApplicationEx application = ApplicationManagerEx.getApplicationEx();
      // A nonModal runnable waits until no modal dialog is open, so the restart runs only after
      // the settings dialog closes.
      application.invokeLater(() -> application.restart(true), ModalityState.nonModal());

      // Closing the settings dialog with OK lets the queued restart run at once.
      Container window = myInfoLabel.getRootPane().getParent();
      if (window instanceof DialogWrapperDialog) {
        ((DialogWrapperDialog)window).getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
      }
    }
  }

  private @Nullable String getSelectedBasePath() {
    XcodeInstallation installation = getSelectedInstallation();
    return installation == null ? null : installation.getBasePath();
  }

  private @Nullable XcodeInstallation getSelectedInstallation() {
    // Guards every caller that can run before createComponent.
    if (myCombo == null) {
      return null;
    }
    Object selectedItem = myCombo.getComboBox().getSelectedItem();
    if (!(selectedItem instanceof XcodeInstallation)) {
      return null;
    }
    return (XcodeInstallation)selectedItem;
  }

  @Override
  public void reset() {
    final XcodeSettings settings = XcodeSettings.getInstance();
    // The first reset shows the saved path; later ones show the active installation
    String basePath = isInitializationReset
                      ? settings.getSelectedXcodeBasePath()
                      : Xcode.getInstance().getInstallation().getBasePath();
    isInitializationReset = false;
    refreshInstallations(basePath);

    myDownloadCachesCheckBox.setSelected(PropertiesComponent.getInstance().isTrueValue(AUTOMATICALLY_DOWNLOAD_KEY));
  }

  private void refreshInstallations(@Nullable String basePath) {
    List<XcodeInstallation> installations = new ArrayList<>();
    // The list is rebuilt from scratch on each call, so stale entries from an earlier browse
    // disappear.
    for (final String path : XcodeSettings.getInstance().getDetectedXcodePaths()) {
      installations.add(new XcodeInstallation(new File(path)));
    }
    installations.sort(XcodeSettings.XCODE_COMPARATOR);

    // A null basePath leaves the combo with no selection. Otherwise the matching entry is built
    // from the path and found with equals; if it was not detected (for example a bundle chosen by
    // browsing), it is put first so the model can still select it.
    XcodeInstallation selectXcodeBasePath = basePath == null ? null : new XcodeInstallation(new File(basePath));
    if(selectXcodeBasePath != null && !installations.contains(selectXcodeBasePath)) {
      installations.add(0, selectXcodeBasePath);
    }

    CollectionComboBoxModel<XcodeInstallation> model = new CollectionComboBoxModel<>(installations, selectXcodeBasePath);
    myCombo.getComboBox().setModel(model);
    // The label is refreshed here because swapping the model replaces the list and selection that
    // the label describes.
    updateInfoLabel();
  }
}
