package com.ellefen.ddcloud.opconfig;

import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxySettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringJoiner;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Main entry point to the OnPremise Connector Configuration Application.
	
*/
	
public class OPConnectorConfig
{
	/**
	 * The code source path points at the jar when packaged, or at the classes directory otherwise.
	 * For a jar the file name is cut off so the trust store is looked for beside it:
	 * "/opt/app/lib/tool.jar" gives "/opt/app/lib/".
	 */
	static String revision = "$Revision$"; //$NON-NLS-1$
	private static final String NO_PROPERTIES_STATUS = "{\"status\":\"Unable to read OnPremise.properties\"}"; //$NON-NLS-1$

    //set up Truststore globally at JVM level so that all network connections obey the truststore settings
    //only applies if the trust store file is found
    static {
        String location = OPConnectorConfig.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        if (location.endsWith(".jar")){ //$NON-NLS-1$
            location = location.substring(0, location.lastIndexOf('/') + 1);
        }
        String trustStore = location + "ddcloudTrustStore.jks"; //$NON-NLS-1$
        int space;
        // The URL path keeps spaces as "%20". Only that escape is turned back into a space, so
        // "/C:/Program%20Files/x/" becomes "/C:/Program Files/x/". Other escapes stay as they are.
        while ((space = trustStore.indexOf("%20")) >= 0){ //$NON-NLS-1$
            trustStore = trustStore.substring(0, space) + ' ' + trustStore.substring(space + 3);
        }
        boolean exists = new File(trustStore).exists();
        
        // Falls back to the working directory when no store lies beside the code.
        if (!exists) {
            trustStore = System.getProperty("user.dir") + File.separatorChar + "ddcloudTrustStore.jks"; //$NON-NLS-1$
            exists = new File(trustStore).exists();
        }
        
        // The trust store and protocol properties are set only when a store file was found;
        // otherwise JVM defaults stay in effect. They are JVM-wide and are set here, before main
        // runs and before any connection is opened.
        if (exists){
            System.setProperty("javax.net.ssl.trustStore", trustStore); //$NON-NLS-1$
            System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD_PLACEHOLDER");//$NON-NLS-1$//$NON-NLS-2$
            
            //restrict HTTPS connections to TLSv1.2
            System.setProperty("https.protocols", "TLSv1.2");//$NON-NLS-1$//$NON-NLS-2$
            System.setProperty("deployment.security.TLSv1", "false");//$NON-NLS-1$//$NON-NLS-2$
            System.setProperty("deployment.security.TLSv1.2", "true");//$NON-NLS-1$//$NON-NLS-2$
            System.setProperty("deployment.security.TLSv1.1", "true");//$NON-NLS-1$//$NON-NLS-2$
        }
    }
		
	public static void main(String[] args) {
        // The decryptor is registered before any command or GUI runs, so Credentials and
        // ProxySettings can decrypt stored values on either path.
        PasswordDecryptor decryptor = new PasswordDecryptor();
        //set Decryptor in shared components
        Credentials.setDecryptor(decryptor);
        ProxySettings.setDecryptor(decryptor);

        // Only two or more arguments are tried as a command. A single argument such as "-status"
        // or "-versionInfo" always goes to launchGui.
        boolean launchGUI = true;
        if (args.length >1){
            launchGUI = !runCommandLine(args);
        }
        if (launchGUI) {
            new OPConnectorConfig().launchGui(args);
        }
    }
	
	/**
	 * Starts the GUI for no arguments, for "-status" anywhere, or for "-config <path>". Otherwise
	 * it handles "-versionInfo [file]" without showing a window, and any other arguments do
	 * nothing here.
	 */
	private void launchGui(String[] args){
		String propFile = "";
		boolean refresh = false;
		for(String arg : args) {
			if (arg.equals("-status")){ //$NON-NLS-1$
				refresh = true;
				break;
			}
		}
		// Two-argument forms such as "-config <path>" reach this method only when runCommandLine
		// did not handle them. Its default branch allows that only on Windows.
		if(args.length > 1 && args[0].equals("-config")){ //$NON-NLS-1$
			propFile = args[1];
		}
		
		if(args.length == 0 || refresh || "" != propFile){ //$NON-NLS-1$
			try{
				UIManager.setLookAndFeel(
	                UIManager.getSystemLookAndFeelClassName());
			}catch(Exception e){
				// A look-and-feel failure is reported, but startup continues with the current look
				// and feel.
				JOptionPane.showMessageDialog(null, "Error Starting Configuration Tool: "+e, "Initialization Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			CloudServiceClient.initSettings(propFile, false);
			
			// Nothing is shown when settings loading flagged an error.
			if(CloudServiceClient.settings.hasError){
				return;
			}
			
			MainFrame window = new MainFrame();
			// A frame that marked itself closed during construction is never packed or shown.
			if(window.closed) return;
			
			// The status refresh runs before the window becomes visible.
			if(refresh){
				window.showStatusAndRefresh();
			}
			
			window.pack();
			window.setVisible(true);
		}
		else{
			if(args[0].equals("-versionInfo")){ //$NON-NLS-1$
				String outfile = "versionInfo.txt"; //$NON-NLS-1$
				if(args.length >= 2){
					outfile = args[1];
				}
				
				// A MainFrame is built to learn whether the properties could be read. When it
				// reports closed, the fixed JSON status is written instead of the version JSON.
				// Output defaults to versionInfo.txt in the working directory.
				CloudServiceClient.initSettings("", true); //$NON-NLS-1$
				MainFrame frame = new MainFrame();
				try {
					FileWriter out = new FileWriter(outfile);
					out.write(frame.closed ? NO_PROPERTIES_STATUS : CloudServiceClient.settings.getVersionJson());
					out.close();
				} catch (FileNotFoundException e) {
					// Write failures are printed to standard output, not thrown.
					System.out.println(e);
				} catch (IOException e) {
					System.out.println(e);
				}				
			}
		}
	}
	
	
    /**
     * Runs a command line action.
     * @return {@code true} if the command was handled and the GUI must not be launched
     */
    private static boolean runCommandLine(String [] args){
        boolean handled = true;
        String result = null;
        final String [] validArgs = new String[] 
                {"-auth", "-unique", "-delete", "-encrypt", "-check", "-base64Auth", "-base64Encrypt"}; 
        
        // The index found selects the switch case, so the order of validArgs must match the case
        // numbers. Matching ignores case, so "-AUTH" works. An unknown command ends at
        // validArgs.length and takes the default branch.
        int actionIndex = 0;
        while (actionIndex < validArgs.length && !validArgs[actionIndex].equalsIgnoreCase(args[0])){
            actionIndex++;
        }
        
        switch (actionIndex){
            case 0: //-auth 
                // args[1] always exists because main calls this only with two or more arguments.
                // Any further arguments are ignored.
                result = ConfigCommands.connectFromAuthArgs(args[1]); break;
            case 1: //-unique 
                result = ConfigCommands.checkUniqueLabelFromArgs(args[1]); break;
            case 2: //-delete 
                result = ConfigCommands.deleteConnectorCommand(args[1]); break;
            case 3: //-encrypt 
                result = ConfigCommands.encryptPassword(args[1]); break;
            case 4: //-check 
                result = ConfigCommands.checkConnection(args[1]); break;
            case 5: //-base64Auth 
                result = ConfigCommands.connectFromBase64Args(args[1]); break;
            case 6: //-base64Encrypt 
                result = ConfigCommands.encryptBase64Password(args[1]); break;
            default:{
                StringJoiner stringJoiner = new StringJoiner(" ");
                for(String arg : args){
                    stringJoiner.add(arg);
                }
                result = "ToolError: Invalid command line arguments " //$NON-NLS-1$
                + stringJoiner.toString();
                // On Windows an unrecognized command prints the error and still returns false, so
                // main goes on to launchGui. On other systems the tool stops after printing.
                handled = !System.getProperty("os.name").contains("Windows"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }
                
        }
        
        // Every command's result, errors included, goes to standard output.
        System.out.println(result);
        return handled;
    }

    /**
     * Bridges the shared components to PropertyPasswordEncryption. On failure it shows an error
     * dialog, in command line mode too, and returns null.
     */
    public static class PasswordDecryptor implements com.ellefen.opaccessor.shared.Credentials.Decryptor {

        @Override
        public String decrypt(String encKey) {
            try {
                return PropertyPasswordEncryption.decrypt(encKey);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Failed to decrypt value : "+e.getMessage(), "Decryption Error", JOptionPane.ERROR_MESSAGE);                
            }
            return null;
        }
    }
    
    /**
     * Set by ConfigCommands.CommandArgs when a command is parsed. While it is set, the connect and
     * test methods build no MainFrame.
     */
    protected static boolean commandLineMode = false;

    /**
     * 
     * @return {@code true} if the configuration tool is running in command line mode
     */
    public static boolean isCommandLineMode(){
        return commandLineMode;
    }
    
    /**
     * Connects with the service and confirms authorization.
     * @param clientId client id credential
     * @param auth clear text access token
     * @param proxySettings {@link ProxySettings}
     * @return the authorization status
     */
    public static String connect(String clientId, String auth, ProxySettings proxySettings, Object ... options){
        return connectWithConfigPath(clientId, auth, null, proxySettings, options);
    }
    
    /**
     * Connects with the service and confirms authorization.
     * @param clientId client id credential
     * @param auth clear text access token
     * @param configPath optional alternate path for properties file
     * @param proxySettings {@link ProxySettings}
     * @return the authorization status
     */
    public static String connectWithConfigPath(String clientId, String auth, String configPath, ProxySettings proxySettings, Object ...options){
        // A null path becomes an empty string before it reaches initSettings.
        if (null == configPath){
            configPath = "";
        }
        // A null proxy means a ProxySettings with every field null.
        if (null == proxySettings){
            proxySettings = new ProxySettings(null, null, null, null, null, false);
        }
            
        CloudServiceClient.initSettings(configPath, true);
        // A MainFrame is built only outside command line mode, and before the request is made.
        if(!isCommandLineMode()){
            new MainFrame();
        }
        // Credentials are flagged false here; the file-based delete path passes true.
        return CloudServiceClient.testAuthorization(new Credentials(clientId, auth, false), proxySettings);
        
    }

    /**
     * Check if label is unique for use with the connection broker.
     * 
     * @param clientId the client id credential. 
     * @param auth the client auth key. 
     * @param label the unique label.
     * @param proxySettings {@link ProxySettings}
     * @return {@code true} if the label is unique, {@code false} if the label is not unique
     * @throws Exception
     */
    public static boolean isUniqueConnectorLabel(String clientId, String auth, String label, ProxySettings proxySettings, Object ...options) throws Exception{
        // Delegates with a null config path, which becomes an empty string.
        return isUniqueConnectorLabel(clientId, auth, label, null, proxySettings, options);
    }
    
    /**
     * Check if label is unique for use with the connection broker.
     * 
     * @param clientId the client id credential. 
     * @param auth the client auth key.
     * @param label the unique label.
     * @param configPath optional alternate path for properties file
     * @param proxySettings {@link ProxySettings}
     * @return {@code true} if the label is unique, {@code false} if the label is not unique
     * @throws Exception
     */
    public static boolean isUniqueConnectorLabel(String clientId, String auth, String label, String configPath, ProxySettings proxySettings, Object ...options) throws Exception{
        // Same defaults as connectWithConfigPath: an empty path and a proxy with all fields null.
        if (null == configPath){
            configPath = "";
        }
        if (null == proxySettings){
            proxySettings = new ProxySettings(null, null, null, null, null, false);
        }

        CloudServiceClient.initSettings(configPath, true);
        if(!isCommandLineMode()){
            new MainFrame();
        }
        return CloudServiceClient.isLabelUnique(new Credentials(clientId, auth, false), proxySettings, label);
        
    }
	
    /**
     * Connect to the connection broker using a proxy.
     * 
     * @param clientId the client id credential.
     * @param auth the client auth key. 
     * @param proxyHost optional proxy host.
     * @param proxyPort optional proxy port.
     * @param proxyUser optional proxy user.
     * @param proxyPassword optional proxy password.     
     * @param proxyAuth proxy authentication
     * @param restServer rest Server (optional port)
     * @param options options used internally
     * @return a status message
     */
    public static String connectWithProxy(String clientId, String auth, String proxyHost, String proxyPort, 
        String proxyUser, String proxyPassword, String proxyAuth, String restServer, Object ... options){
        // The server address goes into the CloudServiceClient defaults before the delegate
        // initializes settings.
        applyServerAddress(restServer);
        return connectWithConfigPath(clientId, auth, null, new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, 
                false), options);
    }
	    
    /**
     * Checks if a label is unique using a proxy, if necessary.
     * 
     * @param clientId the client id credential.
     * @param auth the client auth key. 
     * @param label the unique label.
     * @param proxyHost optional proxy host.
     * @param proxyPort optional proxy port.
     * @param proxyUser optional proxy user.
     * @param proxyPassword optional proxy password.     
     * @param proxyAuth proxy authentication
     * @param restServer rest Server ( optional port)
     * @param options options used internally
     * @return "true" or "false" for the label uniqueness, or a "ToolError" message if an error occurs
     */
    public static String checkUniqueConnectorLabel(String clientId, 
            String auth, 
            String label,
            String proxyHost, String proxyPort, String proxyUser, 
            String proxyPassword, String proxyAuth, 
            String restServer, Object ... options){
        // Returns a string rather than throwing, so command-line output is always "true", "false"
        // or a ToolError line.
        String status;
        
        applyServerAddress(restServer);
        ProxySettings proxySettings = new ProxySettings(proxyHost, proxyPort, proxyUser, 
                proxyPassword, proxyAuth, 
                false);
        try {
            return Boolean.valueOf(isUniqueConnectorLabel(clientId, auth, label, proxySettings, options)).toString();
        } catch (ErrorCodeException e) {
            // An ErrorCodeException reports its code; any other exception reports its localized
            // message.
            status = "ToolError:  " + e.getCode(); //$NON-NLS-1$
        } catch (Exception e) {
            status = "ToolError:  " + e.getLocalizedMessage(); //$NON-NLS-1$
        }
        return status;
    }
    
    /**
     * Store restServer value, if valid, in CloudServiceClient.
     * 
     * @param restServer value to apply
     */
    public static void applyServerAddress(String restServer) {
        // A null or empty value leaves the current default host and port unchanged.
        if (null != restServer && !restServer.isEmpty()) {
             // Splits at the first colon: "srv:8443" sets port "8443" and host "srv", and "srv:"
             // sets an empty port. Without a colon only the host changes. The port is passed on as
             // text, unchecked.
             int pos = restServer.indexOf(':');
            String port = null;
            String server = restServer;
            if (-1 != pos) {
                port = restServer.substring(pos + 1);
                server = restServer.substring(0, pos);
                CloudServiceClient.setDefaultPort(port);
            }
            CloudServiceClient.setDefaultHost(server);
        }
    }

    /**
     * Test the connection to the connection broker using a proxy.
     * 
     * @param clientId the client id credential.
     * @param auth the client auth key. 
     * @param proxyHost optional proxy host.
     * @param proxyPort optional proxy port.
     * @param proxyUser optional proxy user.
     * @param proxyPassword optional proxy password.     
     * @param proxyAuth proxy authentication
     * @param restServer rest Server (optional port)
     * @return the test status
     */
    public static String testConnectionWithProxy(String clientId, String auth, String proxyHost, String proxyPort, 
        String proxyUser, String proxyPassword, String proxyAuth, String restServer){
        // Same as connectWithProxy, but ends in testConnection instead of testAuthorization.
        applyServerAddress(restServer);
        return testConnectionWithConfigPath(clientId, auth, null, new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, 
                false));
    }

    /**
     * Test the connection to the connection broker.
     * @param clientId client id credential
     * @param auth clear text access token
     * @param configPath optional alternate path for properties file
     * @param proxySettings {@link ProxySettings}
     * @return the test status
     */
    public static String testConnectionWithConfigPath(String clientId, String auth, String configPath, ProxySettings proxySettings){
        // Same defaults and MainFrame rule as connectWithConfigPath.
        if (null == configPath){
            configPath = "";
        }
        if (null == proxySettings){
            proxySettings = new ProxySettings(null, null, null, null, null, false);
        }
            
        CloudServiceClient.initSettings(configPath, true);
        if(!isCommandLineMode()){
            new MainFrame();
        }
        return CloudServiceClient.buildConnectionReport(new Credentials(clientId, auth, false), proxySettings);
    }
}
