package com.ellefen.ddcloud.opconfig;

import com.ellefen.opaccessor.shared.Credentials;
import com.ellefen.opaccessor.shared.OnPremiseEncryption;
import com.ellefen.opaccessor.shared.PropertyPasswordEncryption;
import com.ellefen.opaccessor.shared.ProxySettings;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Class containing methods to service command line calls for the config tool.
 */
public class ConfigCommands {

    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    //build error return
    private static String toolError(String message, Exception e){
        // Every error result begins with "ToolError: ", like runCommandLine's message for bad
        // arguments. A stack trace goes to standard error only when an exception is given.
        if(null != e){
            e.printStackTrace();
        }
        return "ToolError: " + message; //$NON-NLS-1$
    }
    
    private static boolean isWindows(){
        return PropertyPasswordEncryption.isWindows();
    }

    /** wrapper class for arguments processing the arguments */
    private static class CommandArgs {
        String clientId;
        String auth;
        String proxyHost;
        String proxyPort;
        String proxyUser;
        String proxyPassword;
        String proxyAuth;
        String restServer;
        String deviceId;
        /**
         * Set only by loadFromFile. For a comma-separated argument it stays null when passed to
         * OnPremiseEncryption.init.
         */
        String authKey;
        boolean valid = false;
        boolean fromFile = false;

        /**
         * Create CommandArgs instance passing in a single string containing comma separated arguments. The string must be of the form:
         * <clientId>,<auth>[,<proxyHost>,<proxyPort>[,<proxyUser>[,<proxyPassword>[,<proxyAuth>[,<restServer>[,deviceId]]]]]]
         * or a single argument which is a file with the parameters.
         * 
         * Empty arguments indicate the argument is not provided.
         * The minimum arguments are <clientId>,<auth> or a properties file path.
         * 
         * @param s The string argument containing comma delimited arguments
         */
        CommandArgs(String s) {
            // Parsing any command switches the tool into command line mode for the rest of the
            // run, before the argument is checked.
            OPConnectorConfig.commandLineMode = true;
            valid = false;
            // Splits at commas not preceded by a backslash: "id,a\,b" gives "id" and "a\,b", which
            // is unescaped below to "a,b". String.split drops trailing empty parts, so "id,auth,,"
            // yields two parts.
            String[] parts = s.split("(?<!\\\\),"); //split on unescaped ',' //$NON-NLS-1$
            // A string with no unescaped comma is taken as a properties file path.
            if(parts.length == 1){
                loadFromFile(parts[0]);
                return;
            }
            OPConnectorConfig.commandLineMode = true;
            //replace empty strings with null, unescape string
            for(int i = 0; i < parts.length; i++){
                // Empty inner fields become null, meaning not provided.
                if(parts[i].isEmpty()) parts[i]=null;
                else{
                    parts[i] = parts[i].replace("\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$
                    parts[i] = parts[i].replace("\\,", ","); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            assignFields(parts);
 
        }
        
        /**
         * assign array entries into named instance variables based on position
         * @param fields 
         */
        void assignFields(String [] fields){
            // clientId and auth are both required. Without them valid stays false and no other
            // field is assigned.
            fromFile = false;
            //must at least provide clientID and auth
            if(fields.length >=2 && null != fields[0] && null != fields[1]){
                clientId = fields[0];
                auth = fields[1];
            }
            else{
                //not valid
                return;
            }
            
            // Fields are positional, so skipping one needs an empty field.
            // "id,auth,,,,,,srv:443,label" sets only restServer and deviceId besides the
            // credentials.
            if(fields.length > 2){
                proxyHost = fields[2];
                proxyPort = fields.length > 3 ? fields[3] : null;
                if(fields.length > 4){
                    proxyUser = fields[4];
                    if(fields.length > 5){
                        proxyPassword = fields[5];
                        if(fields.length > 6){
                            proxyAuth = fields[6];
                             if(fields.length > 7){
                                restServer = fields[7];
                                if(fields.length > 8){
                                    deviceId = fields[8];
                                }
                            }
                        }
                    }
                }
            }
            valid = true;
        }

        /**
         * load the argument values from a properties file
         */
        void loadFromFile(String fileName){
            // The instance becomes valid whenever the file is read, even if ClientID or Auth is
            // missing. Errors are printed here and leave valid false, so the caller also reports
            // an invalid argument list.
            valid = false;
            fromFile = true;
            try {
                Properties p = new Properties();
                p.load(new FileReader(new File(fileName)));
                authKey = p.getProperty("AuthKey"); //$NON-NLS-1$
                clientId = p.getProperty("ClientID"); //$NON-NLS-1$
                auth = p.getProperty("Auth"); //$NON-NLS-1$
                proxyHost = p.getProperty("ProxyHost"); //$NON-NLS-1$
                proxyPort = p.getProperty("ProxyPort"); //$NON-NLS-1$
                proxyUser = p.getProperty("ProxyUser"); //$NON-NLS-1$
                proxyPassword = p.getProperty("ProxyPassword"); //$NON-NLS-1$
                proxyAuth = p.getProperty("ProxyAuth"); //$NON-NLS-1$
                restServer = p.getProperty("RestServer"); //$NON-NLS-1$
                String restPort = p.getProperty("RestPort"); //$NON-NLS-1$
                // RestPort may be "https" (443), "http" (80) or a number. It is joined to
                // RestServer as "server:port" so that applyServerAddress can split it again.
                if(null != restPort){
                    if(restPort.equalsIgnoreCase("https")){ //$NON-NLS-1$
                        restPort = "443";  //$NON-NLS-1$
                    }
                    else if(restPort.equalsIgnoreCase("http")){ //$NON-NLS-1$
                        restPort = "80";  //$NON-NLS-1$
                    }
                    restServer = restServer + ":" +  restPort; //$NON-NLS-1$
                }
                deviceId = p.getProperty("DeviceId"); //$NON-NLS-1$
                valid = true;
            } catch (Exception e) {
                System.out.println(toolError(e.getLocalizedMessage(), e));
            }
            
        }
    }

    /** Convert BASE64 format into string, null is returned for null. If value is invalid BASE64 exception is thrown */
    private static String decodeBase64Value(String name, String value) throws IllegalArgumentException {
        // Null passes through so optional fields can be omitted. The rethrown message names the
        // parameter but not the value.
        try {
            String decoded = value != null ? new String(BASE64_DECODER.decode(value), StandardCharsets.UTF_8) : null;
            return decoded;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException( //
                "Illegal Base64 value, Parameter: " + name); //$NON-NLS-1$
        }
    }

    /**
     * Perform a connection test using credentials provided in base 64 format.
     * 
     * @param argString A comma separated list of credentials. Valid credentials include clientId (required), auth (required),
     * proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, restServer.
     * 
     * @return the validation status.
     */
    public static String connectFromBase64Args(String argString) {
        // Only auth and proxyPassword are Base64-decoded, as UTF-8; every other field is used as
        // given.
        CommandArgs commandArgs = new CommandArgs(argString);
        if (commandArgs.valid) {
            try {
                OnPremiseEncryption.init(commandArgs.authKey);
                return OPConnectorConfig.connectWithProxy( //
                    commandArgs.clientId, //
                    decodeBase64Value( "password", commandArgs.auth), // //$NON-NLS-1$
                    commandArgs.proxyHost, //
                    commandArgs.proxyPort, //
                    commandArgs.proxyUser, //
                    decodeBase64Value("proxyPassword", commandArgs.proxyPassword), // //$NON-NLS-1$
                    commandArgs.proxyAuth, //
                    commandArgs.restServer, Integer.valueOf(-1)); //
            } catch (IllegalArgumentException e) {
                return toolError(e.getLocalizedMessage(), e);
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }

        return toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$

    }

    /**
     * Perform a connection test using credentials provided in clear-text format.
     * 
     * @param argString A comma separated list of credentials. Valid credentials include clientId (required), auth (required),
     * proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, restServer.
     * 
     * @return the validation status.
     */
    public static String connectFromAuthArgs(String argString) {
        // Same as connectFromBase64Args, but auth and the proxy password are taken in clear text.
        CommandArgs commandArgs = new CommandArgs(argString);
        if (commandArgs.valid) {
            try {
                OnPremiseEncryption.init(commandArgs.authKey);
                return OPConnectorConfig.connectWithProxy( //
                    commandArgs.clientId, //
                    commandArgs.auth, // 
                    commandArgs.proxyHost, //
                    commandArgs.proxyPort, //
                    commandArgs.proxyUser, //
                    commandArgs.proxyPassword, // 
                    commandArgs.proxyAuth, //
                    commandArgs.restServer, Integer.valueOf(-1)); //
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }

        return toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$

    }

    /**
     * Test if a connector label is unique.
     * 
     * @param argString A comma separated list of 9 credentials. Valid credentials include clientId (required), auth (required),
     * proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, restServer, deviceId(uniqueLabel) (required).
     * 
     * @return "true" if label is unique
     */
    public static String checkUniqueLabelFromArgs(String argString) {
        CommandArgs commandArgs = new CommandArgs(argString);
        // The label is the ninth field (deviceId), or DeviceId in a properties file. Without it
        // the argument list is rejected.
        if (commandArgs.valid && null != commandArgs.deviceId) {
            try {
                OnPremiseEncryption.init(commandArgs.authKey);
                return OPConnectorConfig.checkUniqueConnectorLabel( //
                    commandArgs.clientId, //
                    commandArgs.auth, //
                    commandArgs.deviceId, //
                    commandArgs.proxyHost, //
                    commandArgs.proxyPort, //
                    commandArgs.proxyUser, //
                    commandArgs.proxyPassword, // 
                    commandArgs.proxyAuth, //
                    commandArgs.restServer, //
                    Integer.valueOf(-1));
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }
        return toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /** Determine if a deleteConnector request used a properties file */
    public static String deleteConnectorCommand(String argString) {
        String status;
        // An argument that names an existing file is read as a properties file. Anything else is
        // parsed as a comma-separated list.
        if (null != argString && !argString.isEmpty()) {
            if (new File(argString).exists()) {
                status = ConfigCommands.deleteConnectorFromProperties(argString);
            } else {
                status = ConfigCommands.deleteConnectorFromArgs(argString);
            }

        } else {
            status = toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return status;
    }

    /**
     * Delete a connector using credentials provided in comma-delimited format.
     * 
     * @param argString A comma separated list of 9 credentials. Valid credentials include clientId (required), auth (required),
     * proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, restServer, deviceId(uniqueLabel) (required).
     * 
     * @return the validation status.
     */
    private static String deleteConnectorFromArgs(String argString) {
        CommandArgs commandArgs = new CommandArgs(argString);
        if (commandArgs.valid && null != commandArgs.deviceId) {
            try {
                OnPremiseEncryption.init(commandArgs.authKey);
                // The server address goes into the CloudServiceClient defaults before the delete
                // request, which reads the settings.
                OPConnectorConfig.applyServerAddress(commandArgs.restServer);
                CloudServiceClient.initSettings("", true); //$NON-NLS-1$
                ProxySettings proxySettings = new ProxySettings( //
                    commandArgs.proxyHost, //
                    commandArgs.proxyPort, //
                    commandArgs.proxyUser, //
                    commandArgs.proxyPassword, //
                    commandArgs.proxyAuth, commandArgs.fromFile);
                // Returns the literal "success" when the connector is deleted; otherwise a
                // ToolError naming the device id.
                return CloudServiceClient.deleteConnector(new Credentials( //
                    commandArgs.clientId, // 
                    commandArgs.auth, //
                    commandArgs.fromFile), //
                    proxySettings, commandArgs.deviceId) ? "success" : toolError("Could not delete connector id " + commandArgs.deviceId, null); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }
        return toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$

    }

    /**
     * Delete a connector using credentials provided in a properties file.
     * 
     * @param argString path to the properties file.
     * 
     * @return the validation status.
     */
    private static String deleteConnectorFromProperties(String argString) {

        // The file is loaded through the CloudServiceClient settings. It must supply all six
        // values below, including AuthKey and RestPort.
        CloudServiceClient.initSettings(argString, true);

        Properties properties = CloudServiceClient.getSettings().getProperties();

        String clientId = properties.getProperty("ClientID"); //$NON-NLS-1$
        String auth = properties.getProperty("Auth"); //$NON-NLS-1$
        String authKey = properties.getProperty("AuthKey"); //$NON-NLS-1$
        String rs = properties.getProperty("RestServer"); //$NON-NLS-1$
        String port = properties.getProperty("RestPort"); //$NON-NLS-1$
        String deviceId = properties.getProperty("DeviceId"); //$NON-NLS-1$
        if (     null != clientId && !clientId.isEmpty() //
              && null != auth && !auth.isEmpty() //
              && null != authKey && !authKey.isEmpty() //
              && null != rs && !rs.isEmpty() //
              && null != port && !port.isEmpty() //
              && null != deviceId && !deviceId.isEmpty()) {
            try {
                OnPremiseEncryption.init(authKey);
                // fix up port to port number
                if (port.equalsIgnoreCase("https")) { //$NON-NLS-1$
                    port = "443";  //$NON-NLS-1$
                }else if (port.equalsIgnoreCase("http")) { //$NON-NLS-1$
                    port = "80";  //$NON-NLS-1$
                }
                OPConnectorConfig.applyServerAddress(rs + ":" + port); //$NON-NLS-1$
                CloudServiceClient.initSettings(argString, true);
                // Unlike the argument path, absent proxy values become empty strings. Both
                // ProxySettings and Credentials are flagged as coming from a file.
                ProxySettings proxySettings = new ProxySettings( //
                    properties.getProperty("ProxyHost",""),  //$NON-NLS-1$ //$NON-NLS-2$
                    properties.getProperty("ProxyPort",""),  //$NON-NLS-1$ //$NON-NLS-2$
                    properties.getProperty("ProxyUser",""),  //$NON-NLS-1$ //$NON-NLS-2$
                    properties.getProperty("ProxyPassword",""),  //$NON-NLS-1$ //$NON-NLS-2$
                    properties.getProperty("ProxyAuth",""), true);  //$NON-NLS-1$ //$NON-NLS-2$
                
                return CloudServiceClient.deleteConnector(new Credentials(clientId, auth, true), proxySettings, deviceId) ? "success" : toolError("Could not delete connector id " + deviceId, null); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }
        return toolError("Properties file missing required property values", null); //$NON-NLS-1$
    }
    
    /**
     * Perform a password encryption using base64 encoded password.
     * 
     * @param argString an optional authKey and a BASE64 encoded clear text password .
     * 
     * @return the encrypted password.
     */
    public static String encryptBase64Password(String argString) {
        // "pw" alone encrypts pw, and "key,pw" uses key as the authKey; further parts are ignored.
        // A lone "," splits into no parts and gets the usage message.
        String[] parts = argString.split("(?<!\\\\),"); //split on unescaped ',' //$NON-NLS-1$
        if (parts.length > 0) {
            try {
                String password, authKey = null;
                if(parts.length > 1){
                    authKey = parts[0]; 
                    password = decodeBase64Value("password", parts[1]); //$NON-NLS-1$
                }                
                else{                    
                    password = decodeBase64Value("password", parts[0]); //$NON-NLS-1$
                }
                // The authKey is applied only off Windows; on Windows a given key is ignored.
                if(!isWindows() && null != authKey && !authKey.isEmpty()){
                    OnPremiseEncryption.init(authKey);
                }
                return PropertyPasswordEncryption.encrypt(password);
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }
        return toolError("Invalid arguments\r\n" + "Use: -base64encrypt \"base64EncodedPassword\" or -base64encrypt \"authKey,base64EncodedPassword\"", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Perform a password encryption using a clear text password.
     * 
     * @param argString an optional authKey and a clear text password .
     * 
     * @return the encrypted password.
     */
    public static String encryptPassword(String argString) {
        // Same parsing as encryptBase64Password. Parts are not unescaped, so in "key,a\,b" the
        // password is "a\,b" with its backslash.
        String[] parts = argString.split("(?<!\\\\),"); //split on unescaped ',' //$NON-NLS-1$
        if (parts.length > 0) {
            try {
                String password, authKey = null;
                if(parts.length > 1){
                    authKey = parts[0]; 
                    password = parts[1];
                }                
                else{                    
                    password = parts[0];
                }
                if(!isWindows() && null != authKey && !authKey.isEmpty()){
                    OnPremiseEncryption.init(authKey);
                }
                return PropertyPasswordEncryption.encrypt(password);
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
        }
        return toolError("Invalid arguments\r\n" + "Use: -encrypt \"password\" or -encrypt \"authKey,password\"", null); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Perform a connection test using credentials provided in clear-text format.
     * 
     * @param argString A comma separated list of credentials. Valid credentials include clientId (required), auth (required),
     * proxyHost, proxyPort, proxyUser, proxyPassword, proxyAuth, restServer.
     * 
     * @return the test status, or any error message.
     */
    public static String checkConnection(String argString) {
        // Same argument forms as connectFromAuthArgs, but runs a connection test instead of an
        // authorization check.
        CommandArgs commandArgs = new CommandArgs(argString);
        if (commandArgs.valid) {
            try {
                OnPremiseEncryption.init(commandArgs.authKey);
                return OPConnectorConfig.testConnectionWithProxy( //
                        commandArgs.clientId, //
                        commandArgs.auth, //
                        commandArgs.proxyHost, //
                        commandArgs.proxyPort, //
                        commandArgs.proxyUser, //
                        commandArgs.proxyPassword, // 
                        commandArgs.proxyAuth, //
                        commandArgs.restServer);            
            } catch (Exception e) {
                return toolError(e.getLocalizedMessage(), e);
            }
            
        }
        return toolError("Invalid argument list -> \"" + argString + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$
        
    }
}
