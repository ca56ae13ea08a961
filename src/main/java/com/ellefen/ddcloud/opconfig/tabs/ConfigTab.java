/*
 * Declares the contract for a configuration tab: it names itself, builds its Swing panel from the
 * shared frame, popup listener and close and save actions, and loads data from Properties. It also
 * answers validate, canClose, hasChanges, isFinal and save queries, supports reset, and has an
 * onShow hook.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;

import java.awt.Component;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JPanel;

public interface ConfigTab {

   public String getTabName();
   public String getTabTitle();
   public JPanel createPanel(MainFrame model,
         PopupMouseListener popupListener,
         CloseAction listener,
         SaveAction saveAction);
   public void loadDriverInfo(Properties props);
   public boolean validate(Component parent,
         CopyAction validator,
         PasteAction pasteAction);
   public boolean canClose(Component parent);
   public boolean hasChanges(Component parent);
   public boolean isFinal();
   public boolean save() throws IOException;
   public void reset();
   public void onShow();
}
