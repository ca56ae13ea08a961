/*
 * Runs a chain of connectivity checks against the cloud, notification, on-premises and connector
 * services, and shows each outcome as a none, check or x icon beside a label. createPanel builds
 * the grid and maps check steps to icon slots. loadDriverInfo fills the labels and stores the
 * Properties the checks read. runConnectivityChecks validates the credentials, then starts a
 * ConnectivityCheckWorker on a background thread. The worker disables the buttons, walks the steps
 * in order while painting one icon per step on the event thread, and collects text into details
 * for showDetails before re-enabling the buttons.
 */
package com.ellefen.ddcloud.opconfig.tabs;

import com.ellefen.ddcloud.opconfig.Branding;
import com.ellefen.ddcloud.opconfig.CloseAction;
import com.ellefen.ddcloud.opconfig.CloudServiceClient;
import com.ellefen.ddcloud.opconfig.CopyAction;
import com.ellefen.ddcloud.opconfig.DetailsAction;
import com.ellefen.ddcloud.opconfig.MainFrame;
import com.ellefen.ddcloud.opconfig.PasteAction;
import com.ellefen.ddcloud.opconfig.PopupMouseListener;
import com.ellefen.ddcloud.opconfig.SaveAction;
import com.ellefen.ddcloud.opconfig.TestConnectionAction;
import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.ProxyHelper;
import com.ellefen.opaccessor.shared.ProxySettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ConnectivityStatusTab implements ConfigTab {
  
  JPanel panel=new JPanel();
  JLabel detailLabel=new JLabel();
  JLabel configIcon=new JLabel();
  JLabel cloudServiceLabel=new JLabel();
  JLabel cloudServiceIcon=new JLabel();
  JLabel onPremisesLabel=new JLabel();
  JLabel onPremisesIcon=new JLabel();
  JLabel notificationLabel=new JLabel();
  JLabel notificationIcon=new JLabel();
  JButton retestButton=new JButton();
  JButton detailsButton=new JButton();
  JPanel buttonPanel=new JPanel();
  JButton primaryButton=new JButton();
  JButton secondaryButton=new JButton();
  TestConnectionAction retestAction;
  DetailsAction detailsAction;
  /**
   * Check steps double as indexes into iconLabels; steps 3 and 4 have no slot of their own and
   * paint slot 2, the notification icon.
   */
  public static final int CHECK_STEP_1=1;
  public static final int CHECK_STEP_5=5;
  public static final int CHECK_STEP_6=6;
  public static final int CHECK_STEP_2=2;
  public static final int CHECK_STEP_3=3;
  public static final int CHECK_STEP_4=4;
  public static final int CHECK_STEP_6_ALT=6;
  /**
   * Shared icons loaded in createPanel; noneIcon marks a check that has not run yet.
   */
  ImageIcon noneIcon;
  ImageIcon checkIcon;
  ImageIcon xIcon;
  /**
   * Text gathered by the latest worker run; null until the first run, while detailsButton is
   * disabled at creation and only enabled at the end of a run.
   */
  StringBuilder details;
  /**
   * Indexed by check step; only slots 1, 2, 5 and 6 are filled, so any loop over the array has to
   * skip nulls.
   */
  JLabel[] iconLabels = new JLabel[7];
 
  MainFrame context;
  SaveAction primaryAction;
  CloseAction secondaryAction;
  Properties properties;
	
	public ConnectivityStatusTab() {
	}

	@Override
	public String getTabName() {
		return "Status";
	}

	@Override
	public String getTabTitle() {
		return "Connectivity Status";
	}

	@Override
	public JPanel createPanel(MainFrame context, PopupMouseListener popupListener,CloseAction secondaryAction,SaveAction primaryAction) {
	  this.context=context;
	  this.secondaryAction=secondaryAction;
	  this.primaryAction=primaryAction;
    // Each slot matches the step that paints it, so the worker can pick its label with
    // iconLabels[tag]; step 6 paints configIcon, next to the connector service name in
    // detailLabel.
    this.iconLabels[CHECK_STEP_1]=this.cloudServiceIcon;
    this.iconLabels[CHECK_STEP_5]=this.onPremisesIcon;
    this.iconLabels[CHECK_STEP_2]=this.notificationIcon;
    this.iconLabels[CHECK_STEP_6]=this.configIcon;
    this.noneIcon=new ImageIcon(context.loadImage("none.png"));
    this.checkIcon=new ImageIcon(context.loadImage("check.png"));
    this.xIcon=new ImageIcon(context.loadImage("x.png"));
    this.primaryButton.setAction(primaryAction);
    this.secondaryButton.setAction(secondaryAction);
    this.buttonPanel.add(this.primaryButton);
    this.buttonPanel.add(this.secondaryButton);
    this.cloudServiceIcon.setIcon(noneIcon);
    this.onPremisesIcon.setIcon(noneIcon);
    this.notificationIcon.setIcon(noneIcon);
    this.configIcon.setIcon(noneIcon);
    Dimension dimension=new Dimension(350,20);
    this.cloudServiceLabel.setPreferredSize(dimension);
    this.onPremisesLabel.setPreferredSize(dimension);
    this.notificationLabel.setPreferredSize(dimension);
    this.detailLabel.setPreferredSize(dimension);
    this.retestAction=new TestConnectionAction(this);
    this.retestButton.setAction(retestAction);
    this.detailsAction=new DetailsAction(this);
    this.detailsButton.setAction(detailsAction);
    this.detailsButton.setEnabled(false);
    // Column 0 holds icons and column 1 labels; row 0 has the retest and details buttons, and rows
    // 2 to 5 hold the cloud, notification, on-premises and connector checks. Row 7 spans both
    // columns with full weight, so it takes the leftover space and keeps the save and close
    // buttons at the bottom.
    this.panel.setLayout(new GridBagLayout());
    this.panel.add(cloudServiceLabel,new GridBagConstraints(1,2,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    this.panel.add(cloudServiceIcon,new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
    this.panel.add(onPremisesLabel,new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    this.panel.add(onPremisesIcon,new GridBagConstraints(0,4,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
    this.panel.add(detailLabel,new GridBagConstraints(1,5,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    this.panel.add(configIcon,new GridBagConstraints(0,5,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
    this.panel.add(notificationLabel,new GridBagConstraints(1,3,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    this.panel.add(notificationIcon,new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
    this.panel.add(retestButton,new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    this.panel.add(detailsButton,new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,0,5,0),0,0));
    this.panel.add(buttonPanel,new GridBagConstraints(0,7,2,1,1,1,GridBagConstraints.PAGE_END,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
		return panel;
	}

	@Override
	public void loadDriverInfo(Properties properties) {
	  // The worker reads these Properties for the NotificationConnection mask and passes them to
	  // the notification, on-premises and connector tests, so this has to run before a check
	  // starts.
	  this.properties=properties;
	  String productName=Branding.getProductName();
	  this.cloudServiceLabel.setText(productName+" Cloud Service");
	  this.onPremisesLabel.setText(productName+" On-Premises Access Service");
	  this.notificationLabel.setText(productName+" Notification Service");
	  this.detailLabel.setText(CloudServiceClient.settings.getConnectorServiceName());
	}

	/**
	 * Runs every check off the event thread; each change to a component goes through
	 * invokeAndWait, so it is applied before the worker moves on.
	 */
	class ConnectivityCheckWorker extends SwingWorker<Object,Object> {
	  Credentials credentials;
	  public void setCredentials(Credentials credentials) {
	    this.credentials=credentials;
	  }
    @Override 
    public Object doInBackground() throws Exception {
      // The components change on the event thread, each change before the run goes on.
      SwingUtilities.invokeAndWait(() -> {
        detailsButton.setEnabled(false);
        primaryButton.setEnabled(false);
        secondaryButton.setEnabled(false);
      });
      // The proxy settings are read once per run and shared by all steps.
      ProxySettings proxySettings=context.getProxyTab().getProxyConfig();
      // Replaced on every run, so showDetails shows only the latest run's text.
      details=new StringBuilder();
      int step=CHECK_STEP_1;
      int tag=step;
      ImageIcon icon;
      String errorMessage="";
      boolean validResult=true;
      StringBuilder output=new StringBuilder();
      // availableConnections is a bit mask: 1 enables UDP (step 2), 2 TCP (step 3), 4 SSL (step
      // 4). A missing or non-numeric property makes parseInt throw, and the catch enables all
      // three; any other number is used as given, so 5 runs UDP and SSL only.
      int availableConnections;
      try {
        availableConnections=Integer.parseInt(ConnectivityStatusTab.this.properties.getProperty("NotificationConnection"));
        if(availableConnections==0) { // zero enables only the first two connection checks
          availableConnections=0x3;
        }
      }
      catch(Exception caughtException) {
        availableConnections=0x7;
      }
      // A valid proxy puts its endpoint message at the head of details, before any test output.
      if(proxySettings.isValid()) {
        ProxyHelper.Endpoint proxyResult=new ProxyHelper.Endpoint(proxySettings.getHost(),proxySettings.getPortText());
        details.append("Proxy "+proxyResult.message+"\n");
      }
      // Steps 2, 3 and 4 all paint the notification icon, so the last one that runs decides it. A
      // step whose bit is clear keeps the icon painted before it.
      while(step<=CHECK_STEP_6) {
        // tag picks the icon slot and starts as the step number; steps 3 and 4 overwrite it with
        // slot 2.
        tag=step;
        icon=noneIcon;
        switch(step) {
        // A failed authorization does not stop the later steps; validResult is overwritten by each
        // check.
        case CHECK_STEP_1:
          validResult=CloudServiceClient.testAuthorization(credentials,proxySettings,details);
          if(validResult) {
            icon=checkIcon;
          }
          else {
            icon=xIcon;
          }
          break;
        // With bit 1 clear, the icon stays noneIcon, so the notification icon is reset here before
        // steps 3 and 4 decide it.
        case CHECK_STEP_2:
          if(0!=(availableConnections&1)) {
            output.setLength(0);
            validResult=CloudServiceClient.testUdpConnection(properties,output);
            if(validResult) {
              icon=checkIcon;
              // a working connection skips the remaining notification checks
              step=CHECK_STEP_4;
              // Only a successful check's output goes to details here; a failure's output waits in
              // errorMessage.
              details.append(output.toString());
              break;
            }
            else {
              icon=xIcon;
              // A failed output reaches details only at step 4: with mask 3, a UDP failure
              // followed by a TCP failure leaves the x icon and appends only the TCP output.
              errorMessage=output.toString();
            }
          }
          break;
        case CHECK_STEP_3:
          tag=CHECK_STEP_2;
          // A check that is off leaves the icon of the one before it.
          icon=(ImageIcon)iconLabels[tag].getIcon();
          if(0!=(availableConnections&2)) {
            output.setLength(0);
            validResult=CloudServiceClient.testTcpConnection(proxySettings,properties,output);
            if(validResult) {
              icon=checkIcon;
              step=CHECK_STEP_4;
              details.append(output.toString());
              break;
            }
            else {
              icon=xIcon;
              errorMessage=output.toString();
            }
          }
          break;
        // Step 4 always appends errorMessage. With bit 4 set, it holds this SSL output, pass or
        // fail; with bit 4 clear, it holds the last failed output from step 2 or 3, or the empty
        // string if neither failed.
        case CHECK_STEP_4:
          tag=CHECK_STEP_2;
          icon=(ImageIcon)iconLabels[tag].getIcon();
          if(0!=(availableConnections&4)) {
            output.setLength(0);
            validResult=CloudServiceClient.testSslConnection(proxySettings,properties,output);
            if(validResult) {
              icon=checkIcon;
            }
            else {
              icon=xIcon;
            }
            errorMessage=output.toString();
          }
          details.append(errorMessage);
          break;
        case CHECK_STEP_5:
          validResult=CloudServiceClient.testOnPremiseConnection(credentials,proxySettings,properties,details);
          if(validResult) {
            icon=checkIcon;
          }
          else {
            icon=xIcon;
          }
          break;
        // The last step: it paints configIcon, and the following increment ends the loop.
        case CHECK_STEP_6:
          validResult=CloudServiceClient.testCloudConnector(properties,details);
          if(validResult) {
            icon=checkIcon;
          }
          else {
            icon=xIcon;
          }
          break;
        }
        // Final copies for the lambda; invokeAndWait holds the worker until the icon is set, so
        // icons change in step order.
        final int slot=tag;
        final ImageIcon shown=icon;
        SwingUtilities.invokeAndWait(() -> iconLabels[slot].setIcon(shown));
        step++;
      } 
      // Reached after the loop; enabling the details button only now means showDetails sees
      // finished text.
      SwingUtilities.invokeAndWait(() -> {
        detailsButton.setEnabled(true);
        primaryButton.setEnabled(true);
        secondaryButton.setEnabled(true);
      });
      return null;
    }
	}
	
  /**
   * The tab holds no settings: save reports success, and the validation and change checks below
   * return false.
   */
  @Override
  public boolean save() {
    return true;
  }

  @Override
  public void reset() {
  }
  
  /**
   * Relies on details having been set by a worker run.
   */
  public void showDetails() {
    JOptionPane.showMessageDialog(context,details.toString(),"Connectivity Details",JOptionPane.INFORMATION_MESSAGE);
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
  
  /**
   * Builds credentials from the general tab and starts a worker only when both user name and
   * password are non-empty; otherwise it shows an error and switches to the General tab.
   */
  public void runConnectivityChecks() {
    boolean authorizationOK=true;
    Credentials credentials=context.getGeneralTab().buildCredentials();
    String password;
    try {
      // A password that cannot be read is treated like a missing one.
      password=credentials.getPassword();
    }
    catch(Exception caughtException) {
      password=null;
    }
    if(credentials.getUsername().length()==0||null==password||password.length()==0) {
      authorizationOK=false;
    }
    if(authorizationOK) {
      // Resets each filled icon slot to noneIcon before the run; the null slots 0, 3 and 4 are
      // skipped.
      for(int i=0;i<iconLabels.length;i++) {
        if(iconLabels[i]!=null) {
          iconLabels[i].setIcon(noneIcon);
        }
      }
      // A new worker is made for each run, since a SwingWorker executes only once.
      ConnectivityCheckWorker worker=new ConnectivityCheckWorker();
      worker.setCredentials(credentials);
      worker.execute();
    }
    else {
      JOptionPane.showMessageDialog(context,"User name and password must be specified","Authorization Error",JOptionPane.ERROR_MESSAGE);
      context.selectTab(MainFrame.TabId.General);
    }
  }
  
  @Override
  public boolean isFinal() {
    return false;
  }

  @Override
  public void onShow() {
  }
}
