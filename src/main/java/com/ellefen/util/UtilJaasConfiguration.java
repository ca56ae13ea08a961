/*
 * Forwards JAAS entry lookups and refreshes to a wrapped Configuration. When the wrapped one
 * returns null for a name, a Kerberos entry list is built afresh inside a privileged action, with
 * the module, control flag and options chosen from the java.vendor property.
 */
package com.ellefen.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Wraps a JAAS Configuration and supplies a default Kerberos login
 * configuration when the wrapped one has no entry for a name.
 */
public class UtilJaasConfiguration extends Configuration
{
  private final Configuration config;

  public UtilJaasConfiguration(Configuration javaConfig) throws UtilException
  {
    // Only one layer of wrapping is permitted; wrapping an instance of this class fails with
    // reason 1074.
    if (javaConfig instanceof UtilJaasConfiguration)
    {
      throw new UtilException(1074, "Nested configurations are not allowed");
    }
    config = javaConfig;
  }

  private AppConfigurationEntry[] generateDefaultConfiguration()
  {
      return (AppConfigurationEntry[]) AccessController.doPrivileged(new PrivilegedAction() {
      Map<String,String> confDetails = new HashMap<>();
      public Object run()
      {

        boolean useCfg = false;
        AppConfigurationEntry.LoginModuleControlFlag loginModuleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        String moduleName = "com.sun.security.auth.module.Krb5LoginModule";
        // With the tested vendor prefix, the entry uses that vendor's module as SUFFICIENT with
        // useDefaultCcache; otherwise it uses the default module as REQUIRED with useTicketCache.
        if (System.getProperty("java.vendor").startsWith("IBM"))
        {
          loginModuleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;

          confDetails.put("useDefaultCcache","true");

          moduleName = "com.ibm.security.auth.module.Krb5LoginModule";
          useCfg = true;
        }
        else
        {
          confDetails.put("useTicketCache","true");
        }
        AppConfigurationEntry[] configs =  new AppConfigurationEntry[] { new AppConfigurationEntry(
          moduleName,
          loginModuleControlFlag,
          confDetails) };

        // Only the vendor-specific branch yields two entries: the configured one, then the same
        // module as SUFFICIENT with empty options.
        if (useCfg)
        {
          // Append a second module without options
          AppConfigurationEntry[] tmp = new AppConfigurationEntry[configs.length+1];
          tmp[0] = configs[0];
          tmp[1] = new AppConfigurationEntry(moduleName,AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,new HashMap<>());
          configs = tmp;
        }
        return configs;
      }
    });
  }


  @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    // A null result means the wrapped configuration has no entry for the name; the default array
    // is then generated anew on every such call rather than cached.
    AppConfigurationEntry[] appConfig = config.getAppConfigurationEntry(name);
    if (appConfig==null)
      appConfig = generateDefaultConfiguration();
    return appConfig;
  }

  @Override
    public void refresh()
  {
    config.refresh();
  }
}
