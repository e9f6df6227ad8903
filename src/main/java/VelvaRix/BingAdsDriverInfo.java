/*
 * Holds static metadata for a JDBC driver: identifiers, the URL prefix, lists of connection
 * property names grouped as password, token and OAuth, and a string lookup by info key. Most
 * answers are fixed literals or fields. A few keys are handed off to NodeInfo, LicenseManager or
 * SystemPropertyReader. The operator list and feature string are built on their first request and
 * reused after that.
 */
package VelvaRix;

import java.util.ArrayList;
import java.util.List;

public class BingAdsDriverInfo {
  public static String buildNumber = "8750";
  public static String driverName = "cdata.jdbc.bingads";
  public static String productKey = "EZRJV";

  public static String datasourceName = "Microsoft Ads";
  public static String urlPrefix = "jdbc:bingads:";
    
  public static String helpUrl = "https://cdn.acme.example/help/EZJ/jdbc/default.htm";
  public static String companyName = "Acme Software, Inc.";
  public static String companyWebsite = "www.acme.example";
  public static String copyrightNotice = "All rights reserved.";
    
  public static Boolean enabled = false;
  public static String jarFileName = "cdata.jdbc.bingads.jar";
  public static String[] tableSuffixes = new String[]{ "_jdbc", "_synch", "_enthubh" };

  /**
   * The getters return this same array instance rather than a copy, so any write through a
   * returned array is seen by every later caller.
   */
  private static String[] passwordProperties = new String[]{ "FirewallPassword", "OdaPassword", "Password", "ProxyPassword", "PWD"};
  private static String[] tokenProperties = new String[]{ "DeveloperToken", "OAuthAccessToken", "OAuthClientSecret", "OAuthEncryptKey", "OAuthRefreshToken", "OAuthVerifier", "OEMKey", "PLI", "SSLCert", "SSLServerCert"};
  /**
   * OAuthAccessToken and OAuthRefreshToken are also in tokenProperties, so a name can belong to
   * more than one group.
   */
  private static String[] oauthProperties = new String[]{ "OAuthAccessToken", "OAuthExpiresIn", "OAuthRefreshToken", "OAuthTokenTimestamp"};
  private static String[] noProperties = new String[0];

  /**
   * Null means not built yet; getComparisonOperators fills it on first use.
   */
  private static String[] comparisonOperators = null;
  private static String requiredFeatures = null;
    
  public static RegistryEntry lookupEntry(String entityName) {
    return EntryRegistry.get(entityName);
  }

  public static String[] getPasswordProperties() {
    return passwordProperties;
  }

  public static String[] getTokenProperties() {
    return tokenProperties;
  }

  // Token properties first, followed by password properties.
  public static String[] getSensitiveProperties() {
    // Builds a new array on each call. With 10 token names and 5 password names it has 15 slots:
    // tokens fill 0–9 and passwords fill 10–14.
    String[] result = new String[tokenProperties.length + passwordProperties.length];
    System.arraycopy(tokenProperties, 0, result, 0, tokenProperties.length);
    System.arraycopy(passwordProperties, 0, result, tokenProperties.length, passwordProperties.length);

    return result;
  }
  
  public static String[] getOauthProperties() {
    return oauthProperties;
  }
  
  public static String[] getNoProperties() {
    return noProperties;
  }

  public static void enableFipsCompliance() {
    // Passes one name=value string to a freshly created GlobalSettings.
    new GlobalSettings().set("UseFIPSCompliantAPI=true");
  }

  public static String getRequiredFeatures() {
    if (requiredFeatures == null) {
        // The trailing comma is kept in the returned value.
        requiredFeatures = "oauth,select,";
    }

    return requiredFeatures;
  }

  public static String[] getComparisonOperators() {
    if (comparisonOperators == null) {
      List<String> operators = new ArrayList<String>(); 
      operators.add("=");
      operators.add("AND");
      // Gives ["=", "AND"], and later calls return this same array.
      comparisonOperators = operators.toArray(new String[0]);
    }
    return comparisonOperators;
  }

  /**
   * Keys match without regard to case, and the checks run in order until one matches. A key that
   * matches none, including null, returns null, because equalsIgnoreCase(null) is false.
   */
  public static String getInfoValue(String key) {
    if ("Product".equalsIgnoreCase(key)) {
      return "Acme JDBC Driver for Microsoft Ads 2023";
    } 
    if ("Edition".equalsIgnoreCase(key)) {
      return "JDBC";
    } 
    if ("Version".equalsIgnoreCase(key)) {
      return "23.0.8750.0";
    } 
    if ("Datasource".equalsIgnoreCase(key)) {
      return datasourceName;
    } 
    if ("NodeId".equalsIgnoreCase(key)) {
      return NodeInfo.getNodeId();
    } 
    if ("HelpURL".equalsIgnoreCase(key)) {
      return helpUrl;
    } 
    if ("SKU".equalsIgnoreCase(key)) {
      return "EZJ";
    } 
    if ("Lang".equalsIgnoreCase(key)) {
      return "en";
    } 
    if ("License".equalsIgnoreCase(key)) {
      return LicenseManager.getLicense();
    }
    if ("Location".equalsIgnoreCase(key)) {
      // Path of the jar or directory this class was loaded from, taken from its code source URL.
      // URL.getPath does not decode escapes such as %20.
      return BingAdsDriverInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    }
    if ("Environment".equalsIgnoreCase(key)) {
      return SystemPropertyReader.read("java.version", null);
    }
    if ("DataSyncVersion".equalsIgnoreCase(key)) {
      return "Standard";
    }
    if ("DataSyncCategory".equalsIgnoreCase(key)) {
      return "Source";
    }
    if ("AppCfg".equalsIgnoreCase(key)) {
      return "OAUTH_WEB";
    }
    if ("DefaultLocation".equalsIgnoreCase(key)) {
      return getDefaultLocation();
    }
    if ("EnterpriseHubVersion".equalsIgnoreCase(key)) {
      return "Standard";
    }
    if ("RealDB".equalsIgnoreCase(key)) {
        return "false";
    }
    if ("MarketingCategory".equalsIgnoreCase(key)) {
      return "marketing";
    }
    if ("WhiteLabel".equalsIgnoreCase(key)) {
      return "false";
    }
    if ("SNO".equalsIgnoreCase(key)) {
      try {
        // Any exception from the serial lookup gives null, the same result as an unknown key.
        return LicenseManager.getSerialNumber((boolean[]) null, (boolean[]) null, (int[]) null);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  public static String getMessage(int messageId) {
    // Returns null for every id.
    return null;
  }

  public static LicenseConfig getConfig() {
    return LicenseManager.getConfig();
  }

  private static String getDefaultLocation() {
    // The %APPDATA% variable is not expanded here, and each doubled backslash in the literal is
    // one backslash in the value.
    return "%APPDATA%\\Acme\\BingAds Data Provider\\Schema";
  }
}
