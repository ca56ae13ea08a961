/*
 * Reads a service's JVM memory sizes from the Windows registry and its request thread limit from
 * server.xml, shows them with a resource preset combo, checks edits and writes changed values
 * back. createPanel builds the widgets and picks the preset list by JVM bitness, and it must run
 * before loadDriverInfo, which reads current values, selects a matching preset and records them as
 * originals. applyFields and selectPreset keep the combo and field editability in step with typed
 * values. save parses and range-checks the fields into pending strings and int fields, and reset
 * then uses those values to rebuild server.xml from a template and update the registry.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CloudServiceClient;
import com.ellefen.ddcloud.opconfig.ConfigurationException;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.DocumentChangeListener;
import com.ellefen.ddcloud.opconfig.FieldSpec;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.NoOpTabAction;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.PresetComboListener;
import com.ellefen.ddcloud.opconfig.SaveAction;
import com.ellefen.ddcloud.opconfig.WinRegistry;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Holds widget state, the original values as text, and the values parsed by save, all shared
 * across the methods below.
 */
public class ResourceSettingsTab implements ConfigTab {
  /**
   * Placeholders in the template server.xml that reset replaces; their lengths are kept for the
   * substring arithmetic that skips past each token.
   */
  private final static String shutdownPortToken = "$OP_SHUTDOWN_PORT$";
  private final static int shutdownPortTokenLength = shutdownPortToken.length();
  private final static String maxThreadsToken = "$OP_SERVER_MAX_THREADS$";
  private final static int maxThreadsTokenLength = maxThreadsToken.length();

  /**
   * Set in createPanel from the JVM data model property; it decides the preset list, the max
   * memory cap and whether selectPreset can pick High or Very High.
   */
  boolean is64Bit;
  JLabel presetLabel = new JLabel();
  JComboBox presetCombo;
  FieldSpec[] presets;
  /**
   * Equals presets.length, which is the position of "Custom" as the combo's last entry: 4 on a
   * 64-bit JVM, 2 on a 32-bit one.
   */
  int customPresetIndex;

  /**
   * Text of the values last loaded or written; isFinal compares field text to these, and reset
   * compares the pending strings to them.
   */
  String originalMinMemory;
  String originalMaxMemory;
  String originalConcurrentRequests;

  /**
   * Built by loadDriverInfo and reused by reset, so loadDriverInfo must run first.
   */
  String registryKeyPath;

  JPanel panel = new JPanel();

  public JTextField minMemoryField = new JTextField();
  JLabel minMemoryLabel = new JLabel();
  public JTextField maxMemoryField = new JTextField();
  JLabel maxMemoryLabel = new JLabel();
  public JTextField concurrentRequestsField = new JTextField();
  JLabel concurrentRequestsLabel = new JLabel();
  JPanel buttonPanel = new JPanel();
  JButton applyButton = new JButton();
  JButton cancelButton = new JButton();

  /**
   * Preset values, with memory in MB to match the field labels; the larger presets use equal min
   * and max, e.g. 2 * 1024 = 2048 MB for Moderate.
   */
  private static final int DEFAULT_MIN_MEMORY = 128;
  private static final int DEFAULT_MAX_MEMORY = 256;
  private static final int DEFAULT_CONCURRENT_REQUESTS = 200;
  private static final int MODERATE_MIN_MEMORY = 2 * 1024;
  private static final int MODERATE_MAX_MEMORY = 2 * 1024;
  private static final int MODERATE_CONCURRENT_REQUESTS = 500;
  private static final int HIGH_MIN_MEMORY = 4 * 1024;
  private static final int HIGH_MAX_MEMORY = 4 * 1024;
  private static final int HIGH_CONCURRENT_REQUESTS = 800;
  private static final int VERY_HIGH_MIN_MEMORY = 8 * 1024;
  private static final int VERY_HIGH_MAX_MEMORY = 8 * 1024;
  private static final int VERY_HIGH_CONCURRENT_REQUESTS = 1000;
  
  /**
   * Prefix searched for in server.xml; the thread count starts right after its opening quote.
   */
  private static final String MAX_THREADS_ATTRIBUTE = "maxThreads=\"";
  
  MainFrame parentWindow;
  SaveAction applyAction;
  CloseAction cancelAction;

  /**
   * Raw field text captured by save, stored even when a later check fails; reset compares these
   * strings with the originals.
   */
  private String pendingMinMemory;
  private String pendingMaxMemory;
  private String pendingConcurrentRequests;

  /**
   * Parsed by save and written to the registry by reset; methods with locals of the same names
   * shadow these fields.
   */
  private int minMemory;
  private int maxMemory;
  private int concurrentRequests;
  /**
   * 16 * 1024 = 16384 MB on a 64-bit JVM, 4000 MB on a 32-bit one; the upper bound save enforces
   * for max memory.
   */
  private int maxMemoryLimit;
  

  @Override
  public String getTabName() {
    return "Resource";
  }

  @Override
  public String getTabTitle() {
    return "Resource Settings";
  }

  @Override
  public JPanel createPanel(MainFrame p, PopupMouseListener popup, CloseAction cancel, SaveAction apply) {
    // Kept so dialogs can be parented to the main window.
    parentWindow = p;
    cancelAction = cancel;
    applyAction = apply;
    applyButton.setAction(apply);
    cancelButton.setAction(cancel);
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(applyButton);
    buttonPanel.add(cancelButton);

    is64Bit = System.getProperty("sun.arch.data.model").equals("64");
    // Caps max memory lower on a 32-bit JVM, e.g. 4000 instead of 16384.
    maxMemoryLimit = is64Bit ? (16 * 1024) : 4000;

    // Combo labels and the presets array share order, so a preset's array index is its combo index
    // and "Custom" sits one past the last preset.
    if (is64Bit) {
      presetCombo = new JComboBox(new String[] {"Default", "Moderate", "High", "Very High", "Custom"});
      presets = new FieldSpec[] {new FieldSpec("Default", DEFAULT_MIN_MEMORY, DEFAULT_MAX_MEMORY, DEFAULT_CONCURRENT_REQUESTS),
                                 new FieldSpec("Moderate", MODERATE_MIN_MEMORY, MODERATE_MAX_MEMORY, MODERATE_CONCURRENT_REQUESTS),
                                 new FieldSpec("High", HIGH_MIN_MEMORY, HIGH_MAX_MEMORY, HIGH_CONCURRENT_REQUESTS),
                                 new FieldSpec("Very High", VERY_HIGH_MIN_MEMORY, VERY_HIGH_MAX_MEMORY, VERY_HIGH_CONCURRENT_REQUESTS)};
      customPresetIndex = presets.length;
    } else { // 32-bit JVM
      presetCombo = new JComboBox(new String[] {"Default", "Moderate", "Custom"});
      presets = new FieldSpec[] {new FieldSpec("Default", DEFAULT_MIN_MEMORY, DEFAULT_MAX_MEMORY, DEFAULT_CONCURRENT_REQUESTS),
                                 new FieldSpec("Moderate", MODERATE_MIN_MEMORY, MODERATE_MAX_MEMORY, MODERATE_CONCURRENT_REQUESTS)};
      customPresetIndex = presets.length;
    }    
    
    // Labels go in column 0 and inputs in column 1; the button panel spans both columns in row 4,
    // and its weighty of 1.0 pushes it to the bottom.
    panel.setLayout(new GridBagLayout());
    panel.add(presetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(30, 120, 5, 5), 0, 0));
    panel.add(presetCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(30, 0, 5, 160), 0, 0));
    
    panel.add(minMemoryLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 120, 5, 5), 0, 0));
    panel.add(minMemoryField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 160), 0, 0));
    
    panel.add(maxMemoryLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 120, 5, 5), 0, 0));
    panel.add(maxMemoryField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 160), 0, 0));
    
    panel.add(concurrentRequestsLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 120, 5, 5), 0, 0));
    panel.add(concurrentRequestsField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 160), 0, 0));
    
    panel.add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

    presetLabel.setText("Resource Preset Settings");
    minMemoryLabel.setText("Min Memory Size (MB)");
    maxMemoryLabel.setText("Max Memory Size (MB)");
    concurrentRequestsLabel.setText("Concurrent Requests");

    // One listener instance serves all three fields.
    DocumentChangeListener dcl = new DocumentChangeListener(this);
    minMemoryField.getDocument().addDocumentListener(dcl);
    maxMemoryField.getDocument().addDocumentListener(dcl);
    concurrentRequestsField.getDocument().addDocumentListener(dcl);

    NoOpTabAction noop = new NoOpTabAction(this);
    // The combo gets a no-op action; preset changes reach PresetComboListener through property
    // change events, along with the presets array.
    presetCombo.setAction(noop);
    PresetComboListener presetComboListener = new PresetComboListener(this, presets);
    presetCombo.addPropertyChangeListener(presetComboListener);
    return panel;
  }

	@Override
	public void loadDriverInfo(Properties driverProps) {
	  // The key path depends on JVM bitness and ends with the service name from driverProps; the
	  // JvmMs and JvmMx values under it hold the memory sizes.
	  registryKeyPath = 
	    (System.getProperty("sun.arch.data.model").equals("64") ? "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\" 
	                                                            : "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\") +
	      driverProps.getProperty("CloudConnectorService") +
	      "\\Parameters\\Java";
	  
    // Start from the defaults; each one is replaced only when its read succeeds.
    int minMemory = DEFAULT_MIN_MEMORY;
    int maxMemory = DEFAULT_MAX_MEMORY;
    int concurrentRequests = DEFAULT_CONCURRENT_REQUESTS;
	  try {
	    // If JvmMs reads but JvmMx throws, min keeps the registry value and max stays at 256.
	    Object registry = WinRegistry.openKeyPath(registryKeyPath, true);
	    minMemory = WinRegistry.getDWordValue(registry, "JvmMs");
	    maxMemory = WinRegistry.getDWordValue(registry, "JvmMx");
	  } catch (ConfigurationException ex) {
	    // unable to get initial memory sizes; use defaults
	  }

	  // A missing file leaves concurrency at the default of 200.
	  File f = new File(CloudServiceClient.settings.getServerDir() + File.separator + "conf" + File.separator + "server.xml");
    if (f.exists()) {      
      FileReader fr = null;
      String content;
      char[] buffer = new char[(int) f.length()];
      try {
        fr = new FileReader(f);
        fr.read(buffer, 0, buffer.length);
        content = new String(buffer);
      } catch (IOException ex) {
        // On a read error the content is empty, so every search below fails and the default is
        // kept.
        content = "";
      } finally {
        if (fr != null) {
          try {
            fr.close();
          } catch (IOException ex) {
          }
        }
      }
      // E.g. in <Connector port="0" maxThreads="350" .../>, the search finds port="0", then
      // maxThreads=" before the closing />, and reads 350.
      int idx = content.indexOf("port=\"0\"");
      // without the connector, fall back to default value
      if (idx >= 0) {
        int closingIdx = content.indexOf("/>", idx);
        idx = content.indexOf(MAX_THREADS_ATTRIBUTE, idx);
        // The attribute must come before the first /> after the connector so it belongs to that
        // element; if no /> is found closingIdx is -1 and the test fails.
        if (idx >= 0 && idx < closingIdx) {
          idx += MAX_THREADS_ATTRIBUTE.length();
          int idx2 = content.indexOf('"', idx);
          if (idx2 >= 0) {
            String maxThreads = content.substring(idx, idx2);
            try {
              // Non-numeric or empty text leaves the default.
              concurrentRequests = Integer.parseInt(maxThreads);
            } catch (Exception ex) {
              // fall back to default value
            }
          }
        }
      }
    }
	  
    // Starting on Custom means selectPreset changes the combo only when the loaded values match a
    // preset, making the fields read-only; custom values keep them editable.
    presetCombo.setSelectedIndex(customPresetIndex);
	  selectPreset(minMemory, maxMemory, concurrentRequests);
	  setFields(minMemory, maxMemory, concurrentRequests);  
	  
	  // Originals are recorded after the fields are set, so the freshly loaded text counts as
	  // unchanged.
	  originalMinMemory = Integer.toString(minMemory);
	  originalMaxMemory = Integer.toString(maxMemory);
	  originalConcurrentRequests = Integer.toString(concurrentRequests);
	}

	@Override
	public boolean validate(Component source, CopyAction copy, PasteAction paste) {
	  return false;
	}

	@Override
	public boolean canClose(Component source) {
    return false;
  }

  @Override
	public boolean hasChanges(Component source) {
	  return false;
	}

  @Override
	public boolean isFinal() {
    // True when any field's text differs from the recorded original, compared as text, so "0256"
    // differs from "256".
    return    !minMemoryField.getText().equals(originalMinMemory)
           || !maxMemoryField.getText().equals(originalMaxMemory)
           || !concurrentRequestsField.getText().equals(originalConcurrentRequests);
	}

  /**
   * Parses the three fields and picks the matching preset; it does not rewrite the field text.
   */
  public void applyFields() {
    int minMemory;
    int maxMemory;
    int concurrentRequests;
    
    try {
      String minMemoryStr = minMemoryField.getText();
      // Empty text returns quietly without a dialog, so a field cleared while typing shows no
      // error; only non-numeric text does.
      if (minMemoryStr.length() <= 0) {
        return;
      }
      minMemory = Integer.parseInt(minMemoryStr);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(parentWindow,
                                    "Min Memory must be a number",
                                    "Min Memory Invalid",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    try {
      String maxMemoryStr = maxMemoryField.getText();
      if (maxMemoryStr.length() <= 0) {
        return;
      }
      maxMemory = Integer.parseInt(maxMemoryStr);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(parentWindow,
                                    "Max Memory must be a number",
                                    "Max Memory Invalid",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
      
    try {
      String concurrentRequestsStr = concurrentRequestsField.getText();
      if (concurrentRequestsStr.length() <= 0) {
        return;
      }
      concurrentRequests = Integer.parseInt(concurrentRequestsStr);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(parentWindow,
                                    "Concurrent Requests must be a number",
                                    "Concurrent Requests Invalid",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Only the combo selection and field editability change here.
    selectPreset(minMemory, maxMemory, concurrentRequests);
  }

  public void setFields(int minMemory, int maxMemory, int concurrentRequests) {
    minMemoryField.setText(Integer.toString(minMemory));
    maxMemoryField.setText(Integer.toString(maxMemory));
    concurrentRequestsField.setText(Integer.toString(concurrentRequests));
  }

  /**
   * Maps the three values to a preset index, or to customPresetIndex when they match no preset,
   * and updates the combo only when the index changes.
   */
  public void selectPreset(int minMemory, int maxMemory, int concurrentRequests) {
    int desiredPresetIndex;
    int currentPresetIndex = presetCombo.getSelectedIndex();
    // Concurrency is tested first, then memory; e.g. (2048, 2048, 500) gives 1, while (2048, 4096,
    // 500) gives Custom.
    if (concurrentRequests == DEFAULT_CONCURRENT_REQUESTS) {
      if (minMemory == DEFAULT_MIN_MEMORY && maxMemory == DEFAULT_MAX_MEMORY) {
        desiredPresetIndex = 0;
      } else {
        desiredPresetIndex = customPresetIndex;
      }
    } else if (concurrentRequests == MODERATE_CONCURRENT_REQUESTS) {
      if (minMemory == MODERATE_MIN_MEMORY && maxMemory == MODERATE_MAX_MEMORY) {
        desiredPresetIndex = 1;
      } else {
        desiredPresetIndex = customPresetIndex;
      }
    } else if (is64Bit && concurrentRequests == HIGH_CONCURRENT_REQUESTS) {
      if (minMemory == HIGH_MIN_MEMORY && maxMemory == HIGH_MAX_MEMORY) {
        desiredPresetIndex = 2;
      } else {
        desiredPresetIndex = customPresetIndex;
      }
    } else if (is64Bit && concurrentRequests == VERY_HIGH_CONCURRENT_REQUESTS
                       && minMemory == VERY_HIGH_MIN_MEMORY && maxMemory == VERY_HIGH_MAX_MEMORY) {
      desiredPresetIndex = 3;
    } else {
      desiredPresetIndex = customPresetIndex;
    }
    // Skipping an unchanged index avoids redundant combo updates; editability is set only for
    // Custom, so picking a preset locks all three fields.
    if (desiredPresetIndex != currentPresetIndex) {
      boolean isEditable = desiredPresetIndex == customPresetIndex;
      minMemoryField.setEditable(isEditable);
      maxMemoryField.setEditable(isEditable);
      concurrentRequestsField.setEditable(isEditable);
      presetCombo.setSelectedIndex(desiredPresetIndex);
    }
  }

  @Override
	public boolean save() {
	  // Checks run in order (min, max, min ≤ max, concurrency), and the first failure shows one
	  // dialog and returns false.
	  pendingMinMemory = minMemoryField.getText();
	  pendingMaxMemory = maxMemoryField.getText();
    pendingConcurrentRequests = concurrentRequestsField.getText();
	  
	  if (pendingMinMemory.length() == 0) {
	    JOptionPane.showMessageDialog(parentWindow, "Min Memory must be between 128 and "+maxMemoryLimit+" inclusive", "Min Memory Invalid", JOptionPane.ERROR_MESSAGE);
	    return false;
	  }
	  try {
	    minMemory = Integer.parseInt(pendingMinMemory);
	    // Min memory has no upper bound of its own; the min ≤ max check below limits it.
	    if (minMemory < 128) {
	      JOptionPane.showMessageDialog(parentWindow, "Min Memory must be at least 128", "Min Memory Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      } catch (Throwable t) {
        JOptionPane.showMessageDialog(parentWindow, "Min Memory must be a number", "Min Memory Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }

	  if (pendingMaxMemory.length() == 0) {
      JOptionPane.showMessageDialog(parentWindow, "Max Memory must be between 256 and "+maxMemoryLimit+" inclusive", "Max Memory Invalid", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    try {
      maxMemory = Integer.parseInt(pendingMaxMemory);
      // E.g. on a 32-bit JVM, 4096 fails since the limit is 4000.
      if (maxMemory < 256 || maxMemory > maxMemoryLimit) {
        JOptionPane.showMessageDialog(parentWindow, "Max Memory must be between 256 and "+maxMemoryLimit+" inclusive", "Max Memory Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      } catch (Throwable t) {
        JOptionPane.showMessageDialog(parentWindow, "Max Memory must be a number", "Max Memory Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }

	  // E.g. min 4096 with max 2048 fails here after both pass their own checks.
	  if (minMemory > maxMemory) {
      JOptionPane.showMessageDialog(parentWindow, "Min Memory must be less than or equal to Max Memory", "Min Memory Invalid", JOptionPane.ERROR_MESSAGE);
      return false;
    }
	  
	  if (pendingConcurrentRequests.length() == 0) {
	    JOptionPane.showMessageDialog(parentWindow, "Concurrent Requests must be between 50 and 1000 inclusive", "Concurrent Requests Invalid", JOptionPane.ERROR_MESSAGE);
	    return false;
	  }
	  try {
	    concurrentRequests = Integer.parseInt(pendingConcurrentRequests);
      // The bounds 50 and 1000 do not depend on JVM bitness.
      if (concurrentRequests < 50 || concurrentRequests > 1000) {
        JOptionPane.showMessageDialog(parentWindow, "Concurrent Requests must be between 50 and 1000 inclusive", "Concurrent Requests Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      } catch (Throwable t) {
        JOptionPane.showMessageDialog(parentWindow, "Concurrent Requests must be a number", "Concurrent Requests Invalid", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // On success the pending strings and parsed ints are set, ready for reset.
      return true;
      }

  @Override
  public void reset() {
    // Rewrites server.xml only when the concurrency text changed, then updates each registry value
    // whose text changed; any failure shows a dialog and returns early, leaving that original
    // unchanged.
    if (!originalConcurrentRequests.equals(pendingConcurrentRequests)) {
      // Starts from the install template, not from the live conf/server.xml.
      File f = new File(CloudServiceClient.settings.getBaseDir() + "install" + File.separator + "server.xml");
      if (! f.exists()) {
        JOptionPane.showMessageDialog(parentWindow, f.getAbsolutePath(), "Unable to Open", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      FileReader fr;
      String origServerXmlText;
      try {
        char[] buffer = new char[(int) f.length()];
        fr = new FileReader(f);
        fr.read(buffer, 0, buffer.length);
        fr.close();
       origServerXmlText = new String(buffer);
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(parentWindow, ex.getMessage(), "Error Reading " + f.getName(), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      // Only the first occurrence of each token is replaced; a missing shutdown port token is
      // allowed, but a missing thread token stops the update.
      int index = origServerXmlText.indexOf(shutdownPortToken);
      String serverXmlText = (index < 0 ? origServerXmlText 
                                        : (origServerXmlText.substring(0, index) + "-1" + origServerXmlText.substring(index + shutdownPortTokenLength)));
      int maxThreadsIndex = serverXmlText.indexOf(maxThreadsToken);
      if (maxThreadsIndex < 0) {
        JOptionPane.showMessageDialog(parentWindow, "unable to find max threads", "Cannot Update", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // E.g. a template maxThreads="$OP_SERVER_MAX_THREADS$" becomes maxThreads="500" when the
      // pending value is "500".
      serverXmlText = serverXmlText.substring(0, maxThreadsIndex)
                    + pendingConcurrentRequests
                    + serverXmlText.substring(maxThreadsIndex + maxThreadsTokenLength);
      
      String baseDir = CloudServiceClient.settings.getServerDir();
      // The new text is written to server.xml.new first, so a write failure leaves the live file
      // untouched.
      f = new File(baseDir + File.separator + "conf" + File.separator + "server.xml.new");
      FileWriter fw;
      try {
        fw = new FileWriter(f);
        fw.write(serverXmlText);
        fw.close();
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(parentWindow, ex.getMessage(), "Error Writing " + f.getName(), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
    
      // keep the current file as .old while the new one is moved in place
      try {
        // The current file moves to .old, the new one takes its place, then .old is deleted; if
        // that delete fails the new file is already live but the dialog shows and the original
        // text is not updated.
        File orig = new File(baseDir + File.separator + "conf" + File.separator + "server.xml");
        File dest = new File(baseDir + File.separator + "conf" + File.separator + "server.xml.old");
        CloudServiceClient.settings.moveFile(orig, dest);
        CloudServiceClient.settings.moveFile(f, orig);
        if (! dest.delete()) {
          throw new IOException("Unable to delete " + dest.getAbsolutePath());
        }
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(parentWindow, ex.getMessage(), "Error Updating Properties", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Recorded only after the file swap succeeds.
      originalConcurrentRequests = pendingConcurrentRequests;
    }
    
    // Pending strings are compared as text, but the parsed ints are written.
    if (!pendingMinMemory.equals(originalMinMemory) || !pendingMaxMemory.equals(originalMaxMemory)) {
      try {
        Object registry = WinRegistry.openKeyPath(registryKeyPath, true);
        if (!pendingMinMemory.equals(originalMinMemory)) {
          // The original is rebuilt from the int, so entering "0256" writes 256 and records "256".
          WinRegistry.setDWordValue(registry, "JvmMs", minMemory);
          originalMinMemory = Integer.toString(minMemory);
        }
        if (!pendingMaxMemory.equals(originalMaxMemory)) {
          WinRegistry.setDWordValue(registry, "JvmMx", maxMemory);
          originalMaxMemory = Integer.toString(maxMemory);
        }
      } catch (ConfigurationException ex) {
        // A registry failure here comes after any server.xml update, which stays in place.
        JOptionPane.showMessageDialog(parentWindow, ex.getMessage(), "Error Updating Java Memory Settings", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
    }
  }

	@Override
	public void onShow() {
	}

}
