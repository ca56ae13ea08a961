/*
 * Shows the versions of the connector, the connector service and the configuration tool, each
 * beside a label branded with the product name. createPanel lays out the name labels and the
 * button row, and loadDriverInfo fills the version labels from CloudServiceClient. onShow calls
 * loadDriverInfo again each time the tab is shown, so the values are refreshed then.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.Branding;
import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CloudServiceClient;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VersionInfoTab implements ConfigTab {
  
  JPanel panel=new JPanel();
  JLabel connectorVersionLabel=new JLabel();
  JLabel connectorLabel=new JLabel();
  JLabel productVersionLabel=new JLabel();
  JLabel connectorServiceLabel=new JLabel();
  JLabel toolVersionLabel=new JLabel();
  JLabel configToolLabel=new JLabel();
  JPanel buttonPanel=new JPanel();
  JButton primaryButton=new JButton();
  JButton secondaryButton=new JButton();
 
  MainFrame context;
  SaveAction primaryAction;
  CloseAction secondaryAction;
  Properties properties;
	
	public VersionInfoTab() {
	}

	@Override
	public String getTabName() {
		return "Version";
	}

	@Override
	public String getTabTitle() {
		return "Version Information";
	}

	@Override
	public JPanel createPanel(MainFrame context, PopupMouseListener popupListener,CloseAction secondaryAction,SaveAction primaryAction) {
	  this.context=context;
	  this.secondaryAction=secondaryAction;
	  this.primaryAction=primaryAction;
    // The name labels are set here; the version labels stay empty until loadDriverInfo runs.
    String productName=Branding.getProductName();
	  connectorLabel.setText(productName+" Connector");
	  connectorLabel.setPreferredSize(new Dimension(300,20));
	  connectorServiceLabel.setText(productName+" Connector Service");
	  connectorServiceLabel.setPreferredSize(new Dimension(300,20));
	  configToolLabel.setText(productName+" Connector Configuration Tool");
	  configToolLabel.setPreferredSize(new Dimension(300,20));
    this.primaryButton.setAction(primaryAction);
    this.secondaryButton.setAction(secondaryAction);
    this.buttonPanel.setLayout(new FlowLayout());
    this.buttonPanel.add(this.primaryButton);
    this.buttonPanel.add(this.secondaryButton);
    // Names go in column 0 and versions in column 1, which takes the extra width and keeps 100
    // pixels clear on the right. Rows 0, 1 and 3 are used, and the button panel in row 5 spans
    // both columns and takes the leftover height.
    this.panel.setLayout(new GridBagLayout());
    this.panel.add(connectorLabel,new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(30,5,5,5),0,0));
    this.panel.add(connectorVersionLabel,new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,new Insets(30,5,5,100),0,0));
    this.panel.add(connectorServiceLabel,new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
    this.panel.add(productVersionLabel,new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,100),0,0));
    this.panel.add(configToolLabel,new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
    this.panel.add(toolVersionLabel,new GridBagConstraints(1,3,1,1,1,0,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,100),0,0));
    this.panel.add(buttonPanel,new GridBagConstraints(0,5,2,1,1,1,GridBagConstraints.PAGE_END,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
		return panel;
	}

	@Override
	public void loadDriverInfo(Properties properties) {
	  // Values come from CloudServiceClient.settings and the cloud service version, not from the
	  // Properties passed in.
	  Properties clientProperties=CloudServiceClient.settings.getProperties();
	  this.toolVersionLabel.setText(CloudServiceClient.settings.getBuildVersion());
    String productVersion= CloudServiceClient.getCloudServiceVersion();
    this.productVersionLabel.setText(productVersion);
    // Unknown stays when ConnectorVersion is missing or empty.
    this.connectorVersionLabel.setText("Unknown");
    String connectorVersion=clientProperties.getProperty("ConnectorVersion");
    if(null!=connectorVersion && connectorVersion.length()>0) {
      // The connector label shows the product version with its last dotted part replaced by the
      // last part of ConnectorVersion: product 4.5.6 and connector 1.2.345 give 4.5.345. A
      // connector version without a dot is used whole. A product version without a dot gives
      // lastDot -1 and an empty prefix, so the connector part is shown alone.
      int lastDot=connectorVersion.lastIndexOf('.');
      if(lastDot>=0) {
        connectorVersion=connectorVersion.substring(lastDot+1);
      }
      lastDot=productVersion.lastIndexOf('.');
      connectorVersionLabel.setText(productVersion.substring(0,lastDot+1)+connectorVersion);
    }
	}

  @Override
  public boolean save() {
    return true;
  }

  @Override
  public void reset() {
  }
  
  @Override
  public boolean validate(Component source,CopyAction copyAction,PasteAction pasteAction) {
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
    return false;
  }
  
  @Override
  public void onShow() {
    // Reloads on each show, so the labels follow the current settings.
    loadDriverInfo(CloudServiceClient.settings.getProperties());
  }

}
