package prisato;

import java.util.StringTokenizer;

/**
 *  This class contains static method for determining if the JVM flux is 
 *  running on is supported.  The JVM versions supported are defined 
 *  below as a String array {@link #SUPPORTED_JVM_VERSIONS 
 *  SUPPORTED_JVM_VERSIONS}.  The JVM version is obtained via:  
 *    <code>
 *      System.getProperty("java.version")
 *    </code>
 */
public class JvmVersionTester {
    /** 
     *  String array containing the supported Java VM versions.
     */
    public static final String[] SUPPORTED_JVM_VERSIONS = { "1.4", "1.5", "1.6", "17.0" };

    /**
     *  Determines if the version of the Java VM flux is running on is
     *  supported.  See {@link #getSupportedJvmsString getSupportedJvmsString} 
     *  for a string showing the Java VM versions that flux supports.
     *  @return true if the version of the Java VM flux is running on is
     *  supported; false otherwise.
     *  @see #getSupportedJvmsString
     */
    static public boolean isJvmSupportedVersion() {
        String vers = System.getProperty("java.version");
        StringTokenizer tokenizer = new StringTokenizer(vers,".",false);
        String version = "";
        // Only the first two parts are compared. For example, "1.5.0_06" becomes "1.5", and a
        // version with one part becomes "", which matches nothing.
        if(tokenizer.countTokens() >= 2) {
            version = version + tokenizer.nextToken() + "." + tokenizer.nextToken();
        }
        for(int i=0;i<SUPPORTED_JVM_VERSIONS.length;i++) {
            if(version.equalsIgnoreCase(SUPPORTED_JVM_VERSIONS[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     *  Returns a string showing the Java VMs that flux supports.
     *  @return a string showing the Java VMs that flux supports.
     */
    static public String getSupportedJvmsString() {
        String result = "";
        for(int i=0;i<SUPPORTED_JVM_VERSIONS.length;i++) {
            // With {"1.4","1.5","1.6","17.0"} this produces "1.4, 1.5, 1.6, and 17.0". A single entry produces
            // "and 1.4".
            if(i < (SUPPORTED_JVM_VERSIONS.length-1)) {
                result = result + SUPPORTED_JVM_VERSIONS[i] + ", ";
            }
            else {
                result = result + "and " + SUPPORTED_JVM_VERSIONS[i];
            }
        }
        return result;
    }

    static public boolean isJvm14OrGreater() {
      String vers = System.getProperty("java.version");
      
      // versions ordered before "1.4" are older
      if (vers.compareTo(SUPPORTED_JVM_VERSIONS[0]) < 0) return false;
 
      return true;
    }    
}
