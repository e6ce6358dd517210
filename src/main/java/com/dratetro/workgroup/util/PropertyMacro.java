package com.dratetro.workgroup.util;

/**
 * General support for replacing system properties
 */
public class PropertyMacro {
    /**
     * Prevent class from being instantiated.
     */
    private PropertyMacro() {
        
    }

    /**
     * Evaluate system property macros in the source string. 
     * System property macros are defined using the notation ${macroname}.
     * 
     * When a macro is found the System.getProperty() method is accessed
     * using the macroname.  If this returns a non-null return result, it
     * is subsititued for the macro name itself.
     * 
     * If a macro property is not defined, it is retained in the return result.
     * 
     * tag1 -> xyzzy
     * tag2 -> plugh
     * tag3 -> root
     * 
     * ${tag1}/${tag2}/${tag3}/${tag1} -> xyzzy/plugh/root/xyzzy
     * ${tag1}/${unknown}/${tag3}/${tag1} -> xyzzy/${unknown}/root/xyzzy
     *
     * Properties may also be recursive.
     */
    public static String evaluateMacros(String strSrc) {
        // Must have a source.  Must be at least 4 characters.
        if (strSrc == null) {
            return strSrc;
        }
        // Any shorter string cannot hold a named macro, since "${x}" is the smallest at four
        // characters.
        if (strSrc.length() < 4) {
            return strSrc;
        }
        
        // Find the first macro start.
        int nMacroStartIdx = strSrc.indexOf("${");
        if (nMacroStartIdx == -1) {
            // No macros found.  Return the source.
            return strSrc;
        }

        // The search for '}' starts after "${", so "${}" gives an empty name.
        int nMacroStopIdx = strSrc.indexOf('}', 
        								   nMacroStartIdx+2);
        if (nMacroStopIdx == -1) {
            // No macro end found.  Return the source.
            return strSrc;
        }
        
        boolean fMacroFound = true;
        StringBuffer sbValue = new StringBuffer();
        
        char[] acSrc = new char[strSrc.length()];
        strSrc.getChars(0, acSrc.length, acSrc, 0);
        
        int nMacroCheckIdx = 0;
        while (fMacroFound) {
            // Retrieve the macro name and value.
            String strMacroName = strSrc.substring(nMacroStartIdx+2, 
            									   nMacroStopIdx);
            // The name is used exactly as written between the braces, with no trimming.
            String strMacroValue = System.getProperty(strMacroName);
            if (strMacroValue == null) {
                // No substitute value is defined.  Retain the macro
                // in the source string.
                sbValue.append(acSrc, 
                			   nMacroCheckIdx, 
                			   nMacroStopIdx-nMacroCheckIdx+1);
            }
            else {
                // Substitute the current macro for its value.
                sbValue.append(acSrc, 
                			   nMacroCheckIdx, 
                			   nMacroStartIdx - nMacroCheckIdx);
                // Recursively evaluate the substitute value. 
                sbValue.append(evaluateMacros(strMacroValue));
            }

            // Set the current load and check locations.
            fMacroFound = false;
            // Scanning resumes after '}', so a substituted value is never scanned again in this
            // pass, only by the recursive call.
            nMacroCheckIdx = nMacroStopIdx + 1;
            
            // There may still be more macros to process.
            // If there are, there will be a macro structure more than 4
            // characters in length.
            if (nMacroCheckIdx + 4 < acSrc.length) {
                // Check for more macros.
                nMacroStartIdx = strSrc.indexOf("${", nMacroCheckIdx);
                if (nMacroStartIdx != -1) {
                    nMacroStopIdx = strSrc.indexOf('}', nMacroStartIdx+2);
                    if (nMacroStopIdx != -1) {
                        fMacroFound = true;
                    }
                }
            }
        }

        // Copies the text after the last handled macro, including any unclosed "${".
        if (nMacroCheckIdx < acSrc.length) {
            // Copy any remaining, inactive portion of the source string to
            // the return value.
            sbValue.append(acSrc, 
            			   nMacroCheckIdx,
            			   acSrc.length - nMacroCheckIdx);
        } 
        
        return sbValue.toString();        
    }

}
