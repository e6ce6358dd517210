package com.dratetro.workgroup.notification;

import java.io.Serializable;

/**
 * StringNotificationFilter is a NotificationFilter built from a String,
 * trimmed of leading and trailing whitespace.
 * 
 */
public class StringNotificationFilter extends NotificationFilter 
	implements Serializable {

    public StringNotificationFilter(String filterString) {
        // Null stays null; any other string is trimmed, so filters differing only in outer
        // whitespace compare equal.
        super(filterString == null ? filterString : filterString.trim());
    }
    
    
    /**
     * Override Java's <code>equals</code> method to compare two instances
     * of type {@link StringNotificationFilter}. 
     * 
     * @return true when:<br>
     * - obj is of type {@link StringNotificationFilter} and<br>
     * - the condition of superclass's <code>equals</code> is true.
     */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		// Requires the other object to be a StringNotificationFilter, so a plain
		// NotificationFilter with the same content is not equal.
		if (obj instanceof StringNotificationFilter) {
			ret = super.equals(obj);
		}
		
		return ret;
	}

	private static final long serialVersionUID = 256L;
}
