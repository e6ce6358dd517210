package com.dratetro.workgroup.remoting.entry;

/**
 * This interface can be used to provide a custom transformation of the
 * given string. The format method is implemented to provide this custom
 * transformation.
 */
public interface INameEntryFormatter {

    /**
     * Implement this method to provide a custom transformation of the given
     * string. 
     * @param strName  String to be transformed.
     * @return         Transformed string.
     */
    public String format(String strName);
}
