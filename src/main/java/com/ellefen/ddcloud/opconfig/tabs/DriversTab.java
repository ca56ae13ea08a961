/*
 * Implements a read-only configuration tab that lists the JDBC drivers recorded in
 * dddrivers/versioninfo.json under the settings base directory. createPanel builds a non-editable
 * text area above a button row wired to the supplied save and close actions. onShow rereads the
 * file each time it runs, so the list reflects the file's current contents. The ConfigTab query
 * methods report no changes and never block validation, closing or saving. Two static helpers give
 * a text component a Copy and Select All popup and read a whole file as UTF-8 text.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CloudServiceClient;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;
import com.ellefen.opaccessor.shared.DriverInfo;
import com.ellefen.opaccessor.shared.DriverInfo.DriverInfoArray;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public class DriversTab implements ConfigTab {
   JPanel mainPanel = new JPanel();
   JTextArea infoArea = new JTextArea();
   JScrollPane infoScroll = new JScrollPane(infoArea);
   JPanel buttonPanel = new JPanel();
   JButton nextButton = new JButton();
   JButton backButton = new JButton();
   MainFrame model;
   SaveAction nextAction;
   CloseAction backAction;
   CopyAction validator;
   
   @Override
   public String getTabName() {
      return "Drivers";
   }
   
   @Override
   public String getTabTitle() {
      return "JDBC Driver Information";
   }
   
   @Override
   public JPanel createPanel(MainFrame model,
         PopupMouseListener popupListener,
         CloseAction closeAction,
         SaveAction saveAction) {
      
      // The buttons take the actions directly through setAction, so their labels and enabled state
      // follow those actions.
      this.model = model;
      this.backAction = closeAction;
      this.nextAction = saveAction;
      
      // The small 300x20 preferred size is only a starting point; the GridBag weights below let
      // the scroll pane take the extra space.
      infoScroll.setPreferredSize(new Dimension(300, 20));
      infoArea.setFont(new Font("Serif", Font.PLAIN, 13));
      infoArea.setLineWrap(false);
      infoArea.setEditable(false);
      infoScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      infoScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      
      nextButton.setAction(saveAction);
      backButton.setAction(closeAction);
      buttonPanel.setLayout(new FlowLayout());
      buttonPanel.add(nextButton);
      buttonPanel.add(backButton);
      
      mainPanel.setLayout(new GridBagLayout());
      // The text sits in row 0 with weighty 2.0 and fills in both directions, while the button row
      // at gridy 5 has weighty 0. Extra height therefore goes to the text and the buttons keep
      // their natural height; the empty rows 1 to 4 take no space.
      mainPanel.add(infoScroll, new GridBagConstraints(0,0,1,1,0.5,2.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
      mainPanel.add(buttonPanel,new GridBagConstraints(0,5,2,1,1.0,0.0,GridBagConstraints.PAGE_END,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
      
      addEditPopupMenu(this.infoArea);
      
      return mainPanel;
   }
   
    @Override
    public void loadDriverInfo(Properties props) {
        // The props argument is not used, because the file location comes from
        // CloudServiceClient.settings. The builder first holds the path and is then cleared and
        // reused for the displayed text.
        final StringBuilder sb = new StringBuilder(CloudServiceClient.settings.getBaseDir());
        sb.append(File.separator).append("dddrivers").append(File.separator).append("versioninfo.json");
        final String filename = sb.toString();
        try {
            final DriverInfoArray di = DriverInfoArray.readFromJsonString(readFileText(filename));
            sb.setLength(0);
            // Writes one line per driver as filename, class name and version separated by spaces
            // and ended by CRLF, for example x.jar org.example.Driver 1.0.
            for (DriverInfo d: di.getDriverInfo()) {
                sb.append(d.getFilename()).append(' ').append(d.getClassName()).append(' ')
                        .append(d.getVersion()).append("\r\n");
            }
        } catch (IOException ex) {
            // The error text replaces any partial output and names the file plus the exception's
            // class and message; only IOException is caught here.
            sb.setLength(0);
            sb.append("There was an error reading JDBC driver information from file:\r\n")
                    .append(filename)
                    .append("\r\nError message:\r\n")
                    .append(ex.getClass().getCanonicalName())
                    .append(": ")
                    .append(ex.getMessage());
        }
        // An empty builder means the file was read but listed no drivers, so a fallback sentence
        // is shown instead of a blank area.
        infoArea.setText(sb.length() > 0 ? sb.toString() : "There is no JDBC driver information available to display.");
    }
   
   @Override
   public boolean validate(Component parent,
         CopyAction validator, 
         PasteAction pasteAction) {
      // Nothing on this tab is editable, so validation always passes here, as do canClose and save
      // below, while hasChanges reports nothing unsaved.
      return true;
   }

   @Override
   public boolean canClose(Component parent) {
      return true;
   }
   
   @Override
   public boolean hasChanges(Component parent) {
      return false;
   }
   
   @Override
   public boolean isFinal() {
      return false;
   }
   
   @Override
   public boolean save() {
      return true;
   }
   
   @Override
   public void reset() {
   }
   
   @Override
   public void onShow() {
      // Reloads on every call; a failed read appears as text in the area rather than as a thrown
      // exception.
      this.loadDriverInfo(CloudServiceClient.settings.getProperties());
   }
   
   /**
    * Works on any text component: the popup offers only Copy and Select All, each preceded by a
    * separator, with Ctrl+C and Ctrl+A set as their accelerators.
    */
   public static void addEditPopupMenu(final JTextComponent textComponent) {
      JPopupMenu jPopup = new JPopupMenu();
      final UndoManager undo = new UndoManager();
      textComponent.getDocument().addUndoableEditListener(undo);
 
      final AbstractAction copy = new AbstractAction("Copy") {
          @Override
          public void actionPerformed(ActionEvent e) {
              textComponent.copy();
          }
      };

      final AbstractAction selectAll = new AbstractAction("Select All") {
          @Override
          public void actionPerformed(ActionEvent e) {
              textComponent.selectAll();
          }
      };

      copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
      selectAll.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control A"));

      jPopup.addSeparator();
      jPopup.add(copy);
      jPopup.addSeparator();
      jPopup.add(selectAll);

      // setComponentPopupMenu lets Swing open the menu on the platform's popup trigger without an
      // explicit mouse listener.
      textComponent.setComponentPopupMenu(jPopup);
   }
	
   /**
    * Reads the whole file into memory and decodes it as UTF-8, turning malformed bytes into
    * replacement characters; a missing or unreadable file raises an IOException for the caller.
    */
   public static String readFileText(String fileName) throws IOException {
      final Path path = Paths.get(fileName);
      return (new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
   }

}
