/*
 * Validates a message selector: an empty string is rejected with the caller's message, null is
 * accepted, and any other text must parse.
 */
package prisato.messaging;

import prisato.messaging.selector.SelectorBuilder;

public class MessageUtil {
    
    public static void validateMessageSelector(String messageSelector, 
            String emptyStringErrorMessage) {
        if("".equals(messageSelector))
            throw new IllegalArgumentException(emptyStringErrorMessage);
        if (messageSelector != null) 
            // for parsing errors
            SelectorBuilder.parse(messageSelector);
    }

}
