/*
 * Builds the Proxy tab of the configuration dialog, a Swing form for proxy host, port, user,
 * password and authentication type that reads from and writes back to a Properties object.
 * createPanel must run first, because it creates the authentication combo box that loadDriverInfo,
 * isFinal, reset and getAuthType use. loadDriverInfo fills the fields and records a saved
 * baseline. save then captures the field values and encrypts any typed password, reset writes only
 * the changed values into the properties, and onShow makes the captured values the new baseline.
 * getProxyConfig turns the live fields into a ProxySettings, falling back to the stored password
 * or a prompt when authentication needs one.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxySettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyTab implements ConfigTab
{
    JPanel mainPanel = new JPanel();

    JLabel hostLabel = new JLabel();
    JTextField hostField = new JTextField();

    public String getHost() {
        return hostField.getText();
    }

    JLabel portLabel = new JLabel();
    JTextField portField = new JTextField();

    public String getPort() {
        return portField.getText();
    }

    JLabel userLabel = new JLabel();
    JTextField userField = new JTextField();

    public String getUser() {
        return userField.getText();
    }

    JLabel passwordLabel = new JLabel();
    JPasswordField passwordField = new JPasswordField();

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    JComboBox authCombo;
    JLabel authLabel = new JLabel();
    JPanel buttonPanel = new JPanel();
    JButton applyButton = new JButton();
    JButton cancelButton = new JButton();

    public static final int AUTH_NONE = 0;
    public static final int AUTH_HTTP = 1;
    public static final int AUTH_NTLM = 2;

    private static final String[] authLabels = new String[] {
            "No Proxy Authentication",
            "HTTP Proxy Authentication",
            "NTLM Proxy Authentication"
    };

    // Combo box position for each auth type, indexed by auth type
    private static final int[] authOrder = new int[] {
            AUTH_NTLM, AUTH_NONE, AUTH_HTTP
    };

    /**
     * Baseline values set by loadDriverInfo or onShow, which isFinal and reset compare against.
     * savedAuthIndex is a combo position, not an auth type.
     */
    String savedHost;
    String savedPort;
    String savedUser;
    int savedAuthIndex;

    MainFrame dialog;
    SaveAction applyAction;
    CloseAction cancelAction;

    /**
     * Set by loadDriverInfo. reset writes into it and buildProxyConfig reads the stored
     * ProxyPassword from it, so both need loadDriverInfo to have run.
     */
    Properties properties;
    /**
     * Encrypted password from save or buildProxyConfig, or the stored ProxyPassword value.
     * ProxySettings receives this, not the plain text.
     */
    String encryptedPassword;

    /**
     * Snapshot of the fields taken by save. reset and onShow read it, so reset throws
     * NullPointerException on host.equals if save has not run.
     */
    String host;
    String port;
    String user;
    String password;

    /**
     * Static, so one plain-text password is shared by every ProxyTab instance. It is set from the
     * decrypted stored password or from the prompt in buildProxyConfig, and cleared by
     * clearCachedPassword.
     */
    protected static String cachedPassword;


    @Override
    public String getTabName() {
        return "Proxy";
    }

    @Override
    public String getTabTitle() {
        return "Proxy Settings";
    }

    @Override
    public JPanel createPanel(MainFrame theDialog, PopupMouseListener popupListener, CloseAction theCancelAction, SaveAction theApplyAction) {

        dialog = theDialog;
        cancelAction = theCancelAction;
        applyAction = theApplyAction;

        // Inverts authOrder into display order. authOrder = {2, 0, 1} puts No Proxy Authentication
        // (type 0) at position 2, HTTP (type 1) at position 0 and NTLM (type 2) at position 1, so
        // the list reads HTTP, NTLM, None.
        String[] comboNames = new String[authLabels.length];
        for( int i = 0; i < authLabels.length; ++i )
            comboNames[authOrder[i]] = authLabels[i];

        authCombo = new JComboBox<String>( comboNames );


        authLabel.setText("Authentication");

        hostLabel.setText("Proxy Host");
        hostField.setPreferredSize(new Dimension(175, 20));
        hostField.addMouseListener(popupListener);

        portLabel.setText("Proxy Port");
        portField.setPreferredSize(new Dimension(20, 20));
        portField.addMouseListener(popupListener);

        userLabel.setText("Proxy User");
        userField.setPreferredSize(new Dimension(175, 20));
        userField.addMouseListener(popupListener);

        passwordLabel.setText("Proxy Password");
        passwordField.setPreferredSize(new Dimension(175, 20));
        passwordField.addMouseListener(popupListener);

        authLabel.setPreferredSize(new Dimension(120, 20));
        hostLabel.setPreferredSize(new Dimension(120, 20));
        portLabel.setPreferredSize(new Dimension(120, 20));
        userLabel.setPreferredSize(new Dimension(120, 20));
        passwordLabel.setPreferredSize(new Dimension(120, 20));

        applyButton.setAction(applyAction);
        cancelButton.setAction(cancelAction);

        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);

        mainPanel.setLayout(new GridBagLayout());
        // Two-column grid: labels sit in column 0 at natural size, and inputs in column 1 stretch
        // horizontally. Large right insets narrow the combo (150) and the port field (250).
        mainPanel.add(
                authLabel,
                new GridBagConstraints(
                        0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(
                authCombo,
                new GridBagConstraints(
                        1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 150), 0, 0));
        mainPanel.add(
                hostLabel,
                new GridBagConstraints(
                        0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(
                hostField,
                new GridBagConstraints(
                        1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        mainPanel.add(
                portLabel,
                new GridBagConstraints(
                        0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(
                portField,
                new GridBagConstraints(
                        1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 250), 0, 0));
        mainPanel.add(
                userLabel,
                new GridBagConstraints(
                        0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(
                userField,
                new GridBagConstraints(
                        1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        mainPanel.add(
                passwordLabel,
                new GridBagConstraints(
                        0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(
                passwordField,
                new GridBagConstraints(
                        1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        // Row 5 is left empty. The button row spans both columns and, as the only component with
        // weighty 1.0, takes the spare height and sits at its bottom through PAGE_END.
        mainPanel.add(
                buttonPanel,
                new GridBagConstraints(
                        0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_END,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        return mainPanel;
    }

    @Override
    public void loadDriverInfo(Properties props) {

        properties = props;

        // Each text value becomes both the field text and the saved baseline. A missing key gives
        // an empty string, so later equals checks never compare against null.
        String e = props.getProperty("ProxyHost", "");
        hostField.setText( savedHost = e );

        e = props.getProperty("ProxyPort", "");
        portField.setText( savedPort = e );

        e = props.getProperty("ProxyUser", "");
        userField.setText( savedUser = e );

        // The default is combo position authOrder[0] = 2, no authentication. It stays when
        // ProxyAuth is missing (parseInt throws on null), is not a number, or is outside 0..2. For
        // example, ProxyAuth=2 selects position authOrder[2] = 1, NTLM.
        authCombo.setSelectedIndex( savedAuthIndex = authOrder[0] );
        e = props.getProperty("ProxyAuth");

        try {
            int authValue = Integer.parseInt(e);
            if( authValue >= 0 && authValue < authLabels.length )
                authCombo.setSelectedIndex( savedAuthIndex = authOrder[authValue] );
        }
        catch( Exception ignored ) {
        }
    }

    /**
     * Enables the copy and paste actions and returns true when the source is one of the four text
     * fields. Any other source leaves the actions untouched and returns false.
     */
    @Override
    public boolean validate(Component source, CopyAction copyAction, PasteAction pasteAction) {

        if ( source == hostField ) {
            copyAction.setEnabled(true);
            pasteAction.setEnabled(true);
        } else if ( source == portField ) {
            copyAction.setEnabled(true);
            pasteAction.setEnabled(true);
        } else if ( source == userField ) {
            copyAction.setEnabled(true);
            pasteAction.setEnabled(true);
        } else if ( source == passwordField ) {
            copyAction.setEnabled(true);
            pasteAction.setEnabled(true);
        } else
            return false;

        return true;
    }


    /**
     * Always false, whatever the source.
     */
    @Override
    public boolean canClose(Component source) {
        return false;
    }

    /**
     * Pastes the clipboard into the source when it is one of the four text fields and returns
     * true. A null or any other component returns false without pasting.
     */
    @Override
    public boolean hasChanges(Component source) {

        if ( source == null ) return false;

        if ( source == hostField ) {
            hostField.paste();
            return true;
        } else if ( source == portField ) {
            portField.paste();
            return true;
        } else if ( source == userField ) {
            userField.paste();
            return true;
        } else if ( source == passwordField ) {
            passwordField.paste();
            return true;
        }

        return false;
    }

    /**
     * True when host, port or user differ from the baseline, the combo position changed, or any
     * password has been typed. A typed password always counts, because the password field starts
     * empty and onShow clears it, so there is no saved password to compare.
     */
    @Override
    public boolean isFinal() {

        int auth = authCombo.getSelectedIndex();
        String password = new String(passwordField.getPassword());

        return ( !hostField.getText().equals(savedHost) ||
                !portField.getText().equals(savedPort) ||
                !userField.getText().equals(savedUser) ||
                 password.length() != 0 ||
                 auth != savedAuthIndex );
    }

    @Override
    public boolean save() throws IOException {

        // Captures the field values that reset and onShow later use.
        host = hostField.getText();
        port = portField.getText();
        user = userField.getText();
        password = new String(passwordField.getPassword());

        // An empty password sets encryptedPassword to null. If encryption throws, an error dialog
        // is shown and encryptedPassword keeps its previous value.
        try {
            if( password.length() == 0 ) {
                encryptedPassword = null;
            }
            else {
                encryptedPassword = PropertyPasswordEncryption.encrypt( password );
            }
        }
        catch( Exception unexpectedError ) {
            JOptionPane.showMessageDialog(dialog, unexpectedError.getLocalizedMessage(), "Encryption key error", JOptionPane.ERROR_MESSAGE);
        }

        // Only a non-empty port is checked, through MainFrame.isValidPort; an empty port passes.
        if( port.length() > 0 )
            return dialog.isValidPort( port );

        return true;
    }


    /**
     * Writes into properties only the values that differ from the baseline, so unchanged keys keep
     * their stored form. It uses the snapshot from save rather than the live fields, except for
     * the auth type, which is read from the combo now. ProxyAuth is stored as the auth type
     * number, e.g. combo position 0 writes 1 (HTTP), which is the form loadDriverInfo parses.
     */
    @Override
    public void reset() {

        if( !host.equals(savedHost) ) {
            properties.setProperty("ProxyHost",host);
        }

        if( !port.equals(savedPort) ) {
            properties.setProperty("ProxyPort",port);
        }

        if( !user.equals(savedUser) ) {
            properties.setProperty("ProxyUser",user);
        }

        // A password is written only when one was typed. An empty field leaves the stored
        // ProxyPassword unchanged.
        if( password.length() > 0 ) {
            properties.setProperty("ProxyPassword",encryptedPassword);
        }

        if( authCombo.getSelectedIndex() != savedAuthIndex ) {
            properties.setProperty("ProxyAuth", Integer.toString(getAuthType()));
        }
    }


    /**
     * Moves the save snapshot into the baseline, so isFinal reports no changes until the next
     * edit. It also clears the password field so a typed password is not shown again.
     */
    @Override
    public void onShow() {
        savedHost = host;
        savedPort = port;
        savedUser = user;
        savedAuthIndex = authCombo.getSelectedIndex();
        passwordField.setText("");
    }

    /**
     * Inverse of authOrder: finds the auth type whose position matches the selection, e.g.
     * position 1 gives type 2 (NTLM). A position with no match, such as -1 for no selection,
     * yields AUTH_NONE.
     */
    public int getAuthType() {
        int index = authCombo.getSelectedIndex();
        for( int i = 0; i < authLabels.length; ++i ) {
            if( authOrder[i] == index )
                return i;
        }
        return AUTH_NONE;
    }

    public ProxySettings getProxyConfig() {
        return buildProxyConfig(this, properties);
    }

    public void clearCachedPassword() {
        cachedPassword = null;
    }

    /**
     * Builds settings from the live fields. With no authentication, user and password stay empty,
     * but encryptedPassword is passed on as it stands. Otherwise a typed password is encrypted. If
     * none was typed and host and user are set, the stored ProxyPassword is decrypted, and if that
     * fails a dialog asks for the password. ProxySettings receives the encrypted password and the
     * auth type as a decimal string.
     */
    private ProxySettings buildProxyConfig(ProxyTab proxyTab, Properties props) {

        String host = proxyTab.getHost();
        String port = proxyTab.getPort();
        int auth = proxyTab.getAuthType();
        String user = "";
        String password = "";

        if( AUTH_NONE != auth ) {
            user = proxyTab.getUser();
            password = new String(proxyTab.getPassword());
            if( !password.isEmpty() ) {
                try {
                    encryptedPassword = PropertyPasswordEncryption.encrypt(password);
                }
                catch( Exception unexpectedError ) {
                    JOptionPane.showMessageDialog(this.dialog, unexpectedError.getLocalizedMessage(), "Proxy encryption key error", JOptionPane.ERROR_MESSAGE);
                    // Blanking user here also skips the stored-password fallback below, since that
                    // fallback needs a non-empty user.
                    password = user = encryptedPassword = "";
                }
            }
            // The fallback runs only when no usable password was typed and both host and user are
            // set.
            if( host.length() != 0 && user.length() > 0 && ( null == password || password.isEmpty() ) ) {
                if( ( null == password || password.isEmpty() ) ) {
                    try {
                        // encryptedPassword now holds the stored value, so a successful decrypt
                        // passes that value on unchanged. Any exception while decrypting clears
                        // cachedPassword, which leads to the prompt.
                        encryptedPassword = props.getProperty("ProxyPassword");
                        cachedPassword = PropertyPasswordEncryption.decrypt(encryptedPassword);
                    }
                    catch( Exception e ) {
                        cachedPassword =  null;
                    }
                }
                if( null != cachedPassword ) {
                    password = cachedPassword;
                }
                else {
                    // The prompt is parented to null, not to the dialog. On OK the entry is cached
                    // for later calls and encrypted. On cancel the password stays empty and
                    // encryptedPassword keeps the stored property value.
                    final JPasswordField pf = new JPasswordField();
                    int okCxl = JOptionPane.showConfirmDialog (
                            null,
                            pf,
                            "Please specify your proxy password:",
                            JOptionPane.OK_CANCEL_OPTION);

                    if( okCxl == JOptionPane.OK_OPTION ) {
                        cachedPassword = String.valueOf( pf.getPassword() );
                        password = cachedPassword;
                        try {
                            encryptedPassword = PropertyPasswordEncryption.encrypt(password);
                        }
                        catch( Exception unexpectedError ) {
                            JOptionPane.showMessageDialog(this.dialog, unexpectedError.getLocalizedMessage(), "Proxy encryption key error", JOptionPane.ERROR_MESSAGE);
                            password = user = encryptedPassword = "";
                        }
                    }

                }
            }
        }

        return new ProxySettings(host, port, user, encryptedPassword, Integer.toString(auth), true);
    }


}
