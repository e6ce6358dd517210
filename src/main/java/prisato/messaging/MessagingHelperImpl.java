package prisato.messaging;

import flux.messaging.MessageDefinition;
import flux.messaging.MessagingHelper;

/**
    Implements the MessagingHelper interface
**/
public class MessagingHelperImpl implements MessagingHelper{

/**
    Constructs a RuntimeMessageDefinitionImpl.
**/
	public MessageDefinition makeMessageDefinition() {
		// Returns the runtime definition type, so callers get a RuntimeMessageDefinitionImpl
		// through the plain MessageDefinition interface.
		return new RuntimeMessageDefinitionImpl();
	}

}
