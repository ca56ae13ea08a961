/*
 * Builds the General settings panel for a connector and pushes its edits to the cloud service. The
 * panel shows the connector ID, an editable label, a user ID and a password. loadDriverInfo fills
 * the fields from the driver Properties and fetches the current label from the service. save
 * checks the input, tests a newly typed password, handles a change of owner and checks that the
 * label is unique. reset then writes the user and encrypted password into the same Properties and
 * applies the label. Fields carry state between these calls, so createPanel must run before
 * loadDriverInfo, and save before reset.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.CloudServiceClient;
import com.ellefen.ddcloud.opconfig.ErrorCodeException;
import com.ellefen.ddcloud.opconfig.HttpResponseInfo;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;
import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxySettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class GeneralTab implements ConfigTab {

	JPanel mainPanel = new JPanel();
	JLabel idLabel = new JLabel();
	JTextField idField = new JTextField();
	JLabel userLabel = new JLabel();
	JTextField userField = new JTextField();
	JLabel passwordLabel = new JLabel();
	JPasswordField passwordField = new JPasswordField();
	JLabel labelLabel = new JLabel();
	JTextField labelField = new JTextField();
	JPanel buttonPanel = new JPanel();
	JButton saveButton = new JButton();
	JButton cancelButton = new JButton();

	String deviceId;
	/**
	 * Label as last read from or accepted by the service; loadDriverInfo turns a null into "", so
	 * later comparisons with the field see an empty string rather than null.
	 */
	String originalLabel;
	/**
	 * User ID taken from the "ClientID" property; save replaces it with the typed user only after
	 * the service accepts an owner change.
	 */
	String clientId;
	String lastValue;

	MainFrame parent;
	SaveAction saveAction;
	CloseAction cancelAction;
	Properties properties;
	/**
	 * Proxy settings cached from the proxy tab; cleared when a label fetch fails so the next load
	 * reads them again.
	 */
	ProxySettings proxyConfig;
	/**
	 * Set by save from the typed password (null when the field is empty) and later written to the
	 * "Auth" property by reset, so reset depends on save having run first.
	 */
	String encryptedPassword;

	@Override
	public String getTabName() {
		return "General";
	}

	@Override
	public String getTabTitle() {
		return "General Properties";
	}

	@Override
	public JPanel createPanel(MainFrame parent, PopupMouseListener popup, CloseAction cancelAction, SaveAction saveAction) {
		this.parent = parent;
		this.cancelAction = cancelAction;
		this.saveAction = saveAction;

		idLabel.setText("Connector ID:");
		idField.setEditable(false);
		idField.setPreferredSize(new Dimension(175, 20));
		idField.addMouseListener(popup);

		labelLabel.setText("Connector Label:");
		labelField.setPreferredSize(new Dimension(175, 20));
		labelField.addMouseListener(popup);
		// The document replaces the field's default one, so the 255 character limit applies to
		// typing and pasting alike.
		labelField.setDocument(new LengthLimitedDocument(255));

		userLabel.setText("User ID:");
		userField.setPreferredSize(new Dimension(175, 20));
		userField.addMouseListener(popup);

		passwordLabel.setText("Password");
		passwordField.setPreferredSize(new Dimension(175, 20));
		passwordField.addMouseListener(popup);
		
		Dimension preferredSize = new Dimension(100, 20);
		idLabel.setPreferredSize(preferredSize);
		userLabel.setPreferredSize(preferredSize);
		passwordLabel.setPreferredSize(preferredSize);
		labelLabel.setPreferredSize(preferredSize);

		saveButton.setAction(saveAction);
		cancelButton.setAction(cancelAction);
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);

		// Each row puts a fixed-width label in column 0 and a field in column 1 with weightx 1, so
		// only the field grows; y++ on the field moves to the next row.
		mainPanel.setLayout(new GridBagLayout());
		int y = 0;
		mainPanel.add(idLabel,
				new GridBagConstraints(
						0, y, 1, 1, 0, 0,
						GridBagConstraints.LINE_START, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(idField,
				new GridBagConstraints(
						1, y++, 1, 1, 1., 0,
						GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 0, 5, 5), 0, 0));

		mainPanel.add(labelLabel,
				new GridBagConstraints(
						0, y, 1, 1, 0, 0,
						GridBagConstraints.LINE_START, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(labelField,
				new GridBagConstraints(
						1, y++, 1, 1, 1., 0,
						GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(5, 0, 5, 5), 0, 0));

		mainPanel.add(userLabel,
				new GridBagConstraints(
						0, y, 1, 1, 0, 0,
						GridBagConstraints.LINE_START, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(userField,
				new GridBagConstraints(
						1, y++, 1, 1, 1., 0,
						GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 5), 0, 0));

		mainPanel.add(passwordLabel,
				new GridBagConstraints(
						0, y, 1, 1, 0, 0,
						GridBagConstraints.LINE_START, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(passwordField,
				new GridBagConstraints(
						1, y++, 1, 1, 1., 0,
						GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 5), 0, 0));

		// The button row spans both columns and is the only cell with weighty, so it takes the
		// spare height and sits at the bottom.
		mainPanel.add(buttonPanel,
				new GridBagConstraints(
						0, y, 2, 1, 1., 1.,
						GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));

		return mainPanel;
	}

	@Override
	public void loadDriverInfo(Properties props) {
		this.properties = props;
		deviceId = props.getProperty("DeviceId");
		idField.setText(deviceId);
		clientId = props.getProperty("ClientID");
		userField.setText(clientId);
		String enc = props.getProperty("Auth");
		// The stored "Auth" value is passed as-is, already encrypted, to fetch the label.
		Credentials creds = new Credentials(clientId, enc, true);
		originalLabel = null;
		if (null == proxyConfig) {
            proxyConfig = parent.getProxyTab().getProxyConfig();
		}
		try {
			// A failed fetch shows a dialog and leaves the label empty instead of aborting the
			// load.
			originalLabel = CloudServiceClient.getConnectorLabel(creds, proxyConfig, deviceId);
		} catch (ErrorCodeException ex) {
			JOptionPane.showMessageDialog(parent, ex.getLocalizedMessage(), "Error Getting Label", JOptionPane.ERROR_MESSAGE);
			proxyConfig = null;
		}
		if (null == originalLabel) {
			originalLabel = "";
		}
		labelField.setText(originalLabel);
	}

	@Override
	public boolean validate(Component c, CopyAction copy, PasteAction paste) {
		if (c == idField) {
			copy.setEnabled(true);
			paste.setEnabled(false);
			return true;
		}
		if (c == userField) {
			copy.setEnabled(true);
			paste.setEnabled(true);
			return true;
		}
		if (c == passwordField) {
			copy.setEnabled(false);
			paste.setEnabled(true);
			return true;
		}
		if (c == labelField) {
			copy.setEnabled(true);
			paste.setEnabled(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean canClose(Component c) {
		if (c == idField || c == userField) {
			((JTextField)c).copy();
			return true;
		}
		return false;
	}

	@Override
	public boolean hasChanges(Component c) {
		if (c != null) {
			if (c == userField || c == passwordField || c == labelField) {
				((JTextField) c).paste();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFinal() {
		String pwd = new String(passwordField.getPassword());
		return !userField.getText().equals(this.clientId) || pwd.length() != 0
				|| !labelField.getText().equals(this.originalLabel);
	}

	@Override
	public boolean save() throws IOException {
		String pwd = new String(passwordField.getPassword());
		String user = userField.getText();
		try {
			// Encryption happens before any check, so encryptedPassword is refreshed even when
			// save later returns false.
			encryptedPassword = (pwd.length() == 0) ? null : PropertyPasswordEncryption.encrypt(pwd);
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
		String enc = properties.getProperty("Auth");
		// A password may be left blank only if one is already stored under "Auth".
		boolean isBlankPassword = (null==enc) || (enc.length() == 0);
		if (user.length() == 0) {
			JOptionPane.showMessageDialog(this.parent, "You must enter a valid user id. Your changes were not saved.", "Failed to Authorize", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (isBlankPassword && (null==pwd || pwd.length()==0)) {
			JOptionPane.showMessageDialog(this.parent, "You must enter a password. Your changes were not saved.", "Failed to Authorize", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The proxy settings are re-read when none are cached or whenever the proxy tab's isFinal
		// returns true, so edits made there take effect here.
		if ((null == proxyConfig) || parent.getProxyTab().isFinal()) {
            proxyConfig = parent.getProxyTab().getProxyConfig();
		}
        if (!proxyConfig.isUsable()) {
            JOptionPane.showMessageDialog(this.parent, "A proxy port must be between 1 and 65535 inclusive.\nYour changes were not saved.", "Invalid Proxy Port", JOptionPane.ERROR_MESSAGE);
            return false;
        }

		// The service check runs only for a newly typed password; an empty field keeps the stored
		// one untested.
		if (pwd.length() > 0) {
			try {
				Credentials creds = new Credentials(user, this.encryptedPassword, true);
				String result = CloudServiceClient.testAuthorization(creds, proxyConfig);
				if (!result.equals("Authorized")) {
					String message;
					if (result.equals("Unauthorized")) {
						message = "Wrong user or password.";
					} else if (result.equals("ProxyAuthRequired")){
						message = "Proxy authorization required.";
					} else {
						message = "Unable to authenticate this user at this time.";
					}
					JOptionPane.showMessageDialog(this.parent, message + " Your changes were not saved.", "Failed to Authorize", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} catch (Exception ex) {
				throw new IOException(ex.getLocalizedMessage());
			}
		}

		// Changing the user id requires the password of the current user.
		String driverUser = properties.getProperty("ClientID");
		// When no client ID or stored ClientID exists, save returns true here without checking the
		// label.
		if (null != clientId && driverUser.length() != 0) {
			// The comparison ignores case, so changing only the letter case of the user is not
			// treated as an owner change.
			if (!user.equalsIgnoreCase(clientId)) {
				// If the owner status allows neither change nor reassignment, save stops, showing
				// the last error if there is one.
				if (!CloudServiceClient.ownerStatus.canChangeOwner() && !CloudServiceClient.ownerStatus.canReassignOwner()) {
					if (null != CloudServiceClient.ownerStatus.lastError) {
						JOptionPane.showMessageDialog(this.parent, CloudServiceClient.ownerStatus.lastError.getMessage(), "Error Updating Properties", JOptionPane.INFORMATION_MESSAGE);
					}
					return false;
				}
				String p = promptCurrentPassword();
				if (null == p) {
					JOptionPane.showMessageDialog(this.parent, "Password for the current user is required to change User ID", "Authorization Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				Credentials creds;
				try {
					creds = new Credentials(clientId, PropertyPasswordEncryption.encrypt(p), true);
					// The old owner's credentials are built from the freshly entered password and
					// used for both the group check and the PUT.
					CloudServiceClient.checkNotInConnectorGroup(creds, proxyConfig, deviceId);
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(this.parent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				// Backslashes are escaped before quotes so the added escapes are not doubled; a
				// user a"b becomes { "newOwner" : "a\"b" }.
				String body = "{ \"newOwner\" : \"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\" }";
				HttpResponse response = null;
				HttpResponseInfo info = null;
				try {
					info = CloudServiceClient.sendPutRequest(creds, proxyConfig, "/api/mgmt/connectors/" + deviceId, body);
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(this.parent, ex.getLocalizedMessage(), "Error Updating User ID", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if (null == info || null != info.getErrorMessage()) {
					JOptionPane.showMessageDialog(this.parent, info.getErrorMessage(), "Error Updating User ID", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				response = info.getResponse();
				int sc = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				StringBuilder sb = new StringBuilder(256);
				String message = "HTTP " + sc;
				// The body is read only for statuses other than 200 and 401, to add detail to the
				// generic error text.
				if (sc != 401 && sc != 200 && entity != null) {
					byte[] buffer = new byte[4196];
					int len;
					try {
						InputStream is = entity.getContent();
						while ((len = is.read(buffer)) > 0) {
							sb.append(new String(buffer, 0, len, "UTF-8"));
						}						
						body = sb.toString();
						int cp = body.indexOf("\"code\":");
						if (cp >= 0) {
							// cp + 7 skips the seven characters of "code": ; for
							// {"code":42,"value":"x"} cp is 1, reading starts at index 8 and stops
							// at the comma at 10, giving 42.
							int cn = body.indexOf(',', cp + 7);
							if (cn >= 0) {
								message += "\ncode: " + body.substring(cp + 7, cn);
							}
						}
						cp = body.indexOf("\"value\":");
						if (cp >= 0) {
							// cp + 9 also skips the opening quote of the value; in the same body
							// cp is 11, reading starts at 20 and ends at the quote at 21, giving
							// x.
							int cn = body.indexOf('"', cp + 9);
							if (cn >= 0) {
								message += "\nmessage: " + body.substring(cp + 9, cn);
							}
						}
					} catch (Throwable ex) {
						// details are optional; the status code alone is reported
					}
				}

				if (sc == 401) {
					JOptionPane.showMessageDialog(this.parent, "Invalid password", "Authorization Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				else if (sc != 200) {
					JOptionPane.showMessageDialog(this.parent, message + "\nUnable to update User ID. Please try again later.", "Authorization Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// Only after a 200 does clientId take the new user, which validateLabel then uses
				// for its credentials.
				this.clientId = user;
			}

			return validateLabel();
		}
		return true;
	}

	@Override
	public void reset() {
		String pwd = new String(passwordField.getPassword());
		String user = userField.getText();
		boolean changedClientId = !user.equalsIgnoreCase(properties.getProperty("ClientID"));
		if (user.length() > 0) {
			properties.setProperty("ClientID", user);
			clientId = user;
		}
		if (pwd.length() > 0) {
			properties.setProperty("Auth", this.encryptedPassword);
		}
		if (!labelField.getText().equals(originalLabel)) {
			if (!changedClientId) {
				boolean ok = false;
				Credentials creds = new Credentials(properties.getProperty("ClientID"), properties.getProperty("Auth"), true);
				if ((null == proxyConfig) || parent.getProxyTab().isFinal()) {
                    proxyConfig = parent.getProxyTab().getProxyConfig();
				}
				try {
					CloudServiceClient.setConnectorLabel(creds, proxyConfig, deviceId, labelField.getText());
					ok = true;
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(this.parent, ex.getMessage(), "Error Setting Connector Label", JOptionPane.ERROR_MESSAGE);
				}
				if (ok) {
					originalLabel = labelField.getText();
				} else {
					labelField.setText(originalLabel);
				}
			} else {
				properties.setProperty("ConnectorLabel", labelField.getText());
                originalLabel = labelField.getText();
            }
		}
	}

	@Override
	public void onShow() {
		passwordField.setText("");
		// Reloads from the Properties kept by the last loadDriverInfo, so that method must have
		// run with non-null Properties first.
		loadDriverInfo(properties);
	}


	private String promptCurrentPassword() {
		String value = null;
		JPasswordField pwd = new JPasswordField();
		int action = JOptionPane.showConfirmDialog(this.parent, pwd, "Enter the current Password for " + this.clientId, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog returns null, while OK with
		// an empty field returns "".
		if (action == 0) {
			value = new String(pwd.getPassword());
		}
		return value;
	}

	private boolean validateLabel() {
		// Labels that differ only in case count as unchanged and skip the uniqueness check.
		String label = labelField.getText();
		if (!this.originalLabel.equalsIgnoreCase(label)) {
			String pwd = new String(passwordField.getPassword());
			String enc;
			if (pwd.length() != 0) {
				try {
					enc = PropertyPasswordEncryption.encrypt(pwd);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this.parent, ex.getLocalizedMessage(), "Error Validating Label", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				// Without a typed password the stored encrypted "Auth" value is used.
				enc = properties.getProperty("Auth");
			}
			String user;
			// Uses clientId when it no longer matches the stored ClientID, which is the case after
			// save has accepted an owner change.
			if (!this.clientId.equalsIgnoreCase(properties.getProperty("ClientID"))) {
				user = this.clientId;
			} else {
				user = properties.getProperty("ClientID");
			}
			Credentials creds = new Credentials(user, enc, true);
			try {
				if (CloudServiceClient.isLabelUnique(creds, proxyConfig, label)) {
					return true;
				}
				JOptionPane.showMessageDialog(this.parent, "Connector label is a duplicate. Your changes were not saved.", "Duplicate Label", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this.parent, ex.getLocalizedMessage(), "Error Validating Label", JOptionPane.ERROR_MESSAGE);
				// A failed uniqueness query is shown but returns true, so save still succeeds.
				return true;
			}
		}
		return true;
	}
	
	public Credentials buildCredentials() {
		// Reuses the stored "Auth" value only when the user is unchanged (ignoring case) and no
		// password is typed; otherwise it encrypts the typed text, even when it is empty. If
		// encryption fails, the credentials carry a null password.
		String pwd = new String(passwordField.getPassword());
		String user = userField.getText();
		boolean changedClientId = !user.equalsIgnoreCase(properties.getProperty("ClientID"));
		if (null == user) {
			user = "";
		}
		String enc;
		if ((!changedClientId) && (null == pwd || pwd.length() == 0)) {
			enc = properties.getProperty("Auth");
			if (null == enc) {
				enc = "";
			}
		}
		else {
			try {
				enc = PropertyPasswordEncryption.encrypt(pwd);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this.parent, ex.getLocalizedMessage(), "Encryption Error", JOptionPane.ERROR_MESSAGE);
				enc = null;
			}
		}
		return new Credentials(user, enc, true);
	}


	/**
	 * Rejects a whole insertion that would push the text past maxLength instead of truncating it:
	 * with 250 characters present, inserting 10 gives 260 > 255, so nothing is inserted and a
	 * dialog appears.
	 */
	public final static class LengthLimitedDocument extends PlainDocument  {
		private static final long serialVersionUID = 1L;
		private final int maxLength;
		
		public LengthLimitedDocument(final int maxLength) {
			this.maxLength = maxLength;
		}
		
		@Override
		public void insertString(final int offset, final String str, final AttributeSet a) throws BadLocationException {
			// A null insert is ignored rather than passed to PlainDocument.
			if (str == null) {
				return;
			}
			if ((getLength() + str.length()) <= maxLength) {
				super.insertString(offset, str, a);
			} else {
				JOptionPane.showMessageDialog(null, "This text field is limited to " + maxLength + " characters.", "Text Length Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
