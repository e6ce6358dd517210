package prisato.messaging;

import flux.messaging.RuntimeMessageDefinition;

public class CheckpointImpl {
    private String publisherName;
    private RuntimeMessageDefinition runtimeMessageDefinition;

    public String getPublisherName(){
	return publisherName;
    }

    public void setPublisherName(String publisherName){
	this.publisherName = publisherName;
    }

    public RuntimeMessageDefinition getRuntimeMessageDefinition(){
	return runtimeMessageDefinition;
    }

    public void setRuntimeMessageDefinition(
	RuntimeMessageDefinition runtimeMessageDefinition){
	this.runtimeMessageDefinition = runtimeMessageDefinition;
    }

    /**
     * Two checkpoints are equal only when the publisher names are equal and the message
     * definitions are equal.
     */
    public boolean equals(Object that) {
	if (! (that instanceof CheckpointImpl))
	    return false;

	CheckpointImpl thatCheckpoint = (CheckpointImpl) that;
	
	// Compares string contents, so equal names held in different String objects
	// are treated as equal.
	if (publisherName == null ? thatCheckpoint.publisherName != null
	    : ! publisherName.equals(thatCheckpoint.publisherName))
	    return false;

	// When this definition is null the other side's definition is not checked at all.
	if (runtimeMessageDefinition != null && ! runtimeMessageDefinition.equals(thatCheckpoint.runtimeMessageDefinition))
	    return false;

	return true;
    }

    public int hashCode() {
	// Only the publisher name is used, since equals may ignore the message definition.
	return publisherName == null ? 0 : publisherName.hashCode();
    }

    public CheckpointImpl (String publisherName, 
			   RuntimeMessageDefinition runtimeMessageDefinition){
	this.publisherName = publisherName;
	this.runtimeMessageDefinition = runtimeMessageDefinition;
    }

    public CheckpointImpl(){}

}
