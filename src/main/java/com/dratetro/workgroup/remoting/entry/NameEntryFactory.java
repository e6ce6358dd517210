package com.dratetro.workgroup.remoting.entry;

import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import net.jini.lookup.entry.Name;

/**
 * This object manager provides methods for providing name entries. 
 */
public class NameEntryFactory {

    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 0L;
    
    /**
     * Creating this instance in the static block is what installs the default formatter.
     */
    private static NameEntryFactory s_thisInstance = null;


    /**
     * Default implementation of a name entry formatter.
     * The standard behavior is to prepend the product name.
     */
    private class DefaultNameEntryFormatter implements INameEntryFormatter {

        public String format(String strName) {

            String name = strName;
            
            // Extract the product name
            if (WorkgroupProcessSetup.getInstance().getProductInfo() != null) {
                // A product info with a null name gives "null - strName" or just null.
                name = WorkgroupProcessSetup.getInstance().getProductInfo().m_name;
                if (strName != null) {
                    // For example "Editor" and "Media" give "Editor - Media"; when strName is null
                    // only the product name is returned.
                    name = name + " - " + strName;
                }
            }
            // With no product info set, strName passes through unchanged, including a null.
            return name;
        }
    }
    
    // The formatter used by this instance
    private static INameEntryFormatter s_nameFormatter = null;

    // Creating the instance installs the default formatter
    static {
        // This creation has a side effect: the constructor writes s_nameFormatter.
        s_thisInstance = new NameEntryFactory();
    }
    
    private NameEntryFactory() {
        
        // Create the default name formatter
        s_nameFormatter = new DefaultNameEntryFormatter();
    }
    
    /**
     * Return an entry which provides a name for the corresponding service.
     * The default formatter will prepend the product name to the given string.
     * @param strName   String with the service name.
     * @return          Object to be used as a name.
     */
    public static Name getName(String strName) {

        String name = strName;
        
        // Let the formatter perform a custom transformation
        if (s_nameFormatter != null) {
            // The formatter is called on every call, so the product name is looked up again each
            // time.
            name = s_nameFormatter.format(strName);
        }
        return new AvidName(name);
    }
    
}
