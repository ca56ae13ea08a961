/*
 * Holds the application's branding text and icon location as static state that starts with
 * built-in defaults. load must run before anything reads branding values, because it stores the
 * base directory and Properties that getBrandingValue and loadIcon rely on. load takes ProductName
 * and IconPath from the supplied Properties, rebuilds the title, then lets an optional
 * BrandingInfo.properties file override Title and Icon.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Contains product branding information for the OPConnectorConfig application.
 
*/
public class Branding {
	public static String getIconPath() {
		return iconPath;
	}

	private static final String PROPERTIES_FILE = "BrandingInfo.properties"; //$NON-NLS-1$
	private static final String TITLE_KEY = "Title";	 //$NON-NLS-1$
	private static final String ICON_KEY = "Icon"; //$NON-NLS-1$
	/**
	 * Appended straight after base with no separator, so base must end with one; base "/opt/app/"
	 * gives "/opt/app/OPDH/config/BrandingInfo.properties".
	 */
	private static final String CONFIG_DIR = "OPDH" + File.separator + "config"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String DEFAULT_ICON = "icon.png";	 //$NON-NLS-1$
	
	private static String title = "Northwind Connect On-Premise Connector Configuration";	 //$NON-NLS-1$
	private static String productName = "Northwind Connect"; //$NON-NLS-1$
	private static String baseDir;
	private static Properties properties;
	
	
	public static String getTitle() {
		return title;
	}

	public static String getProductName() {
		return productName;
	}

	private static String iconPath;
	
  public static void load(String base, Properties props) throws IOException {
	baseDir = base;
	properties = props;
	String product = getBrandingValue("ProductName", productName); //$NON-NLS-1$
	if(null!= product) productName = product;
	// Rebuilt from productName on every load, so the title field's initial value never survives;
	// only the file's Title key can replace this.
	title = productName + " On-Premises Configuration"; //$NON-NLS-1$
	String icon = getBrandingValue("IconPath", iconPath); //$NON-NLS-1$
	if(null!= icon) iconPath = icon;
	
	try {
		String filePath = base + CONFIG_DIR + File.separator + PROPERTIES_FILE;

		Properties properties = new Properties();
		properties.load(new FileReader(new File(filePath)));
		String t = properties.getProperty(TITLE_KEY);
		if (t != null && t.length() > 0) {
			title = t;
		}
		t = properties.getProperty(ICON_KEY);
		if (t != null && t.length() > 0) {
			iconPath = t;
		}
	} catch (FileNotFoundException e) {
		// OK, there is no branding properties file.
	}
  }
  
  public static Image loadIcon(Class<?> base) {
	  BufferedImage img = null;
	  URL url = null;
	  // With no configured icon, icon.png is resolved relative to the package of the class passed
	  // in.
	  if (iconPath == null) {
		  url = base.getResource(DEFAULT_ICON);
	  }
	  else {
		  try {
			  // iconPath is treated as relative to baseDir, so a bad path leaves url null and the
			  // method returns null.
			  url = new URL("file", null, baseDir + iconPath);
		  } catch (MalformedURLException e) {
		  }
	  }
	  if (url != null) {
		  try {
			img = ImageIO.read(url);
		} catch (IOException e) {
		}
	  }
	  return img;
  }
  
  private static String getBrandingValue(String key, String defaultValue){
	  String value = properties.getProperty(key);
	  // An empty value counts as absent, so "ProductName=" in the properties keeps the default.
	  if(null == value || value.isEmpty()) value = defaultValue;
	  return value;
  }
}
