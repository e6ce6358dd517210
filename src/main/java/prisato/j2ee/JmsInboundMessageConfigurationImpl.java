/*
 * Holds the settings for one JMS inbound message configuration: a queue or topic name, a
 * publisher, and a queue or topic connection factory. The name and publisher setters pass their
 * values through StringUtil.verifyString before storing them. The two factory setters refuse to
 * set one kind while the other is non-empty, so the setters allow at most one factory at a time.
 * verify() then requires a name, at least one factory and a publisher.
 */
package prisato.j2ee;

import flux.EngineException;
import flux.j2ee.JmsInboundMessageConfiguration;

import prisato.ErrorMessages;
import prisato.StringUtil;

public class JmsInboundMessageConfigurationImpl implements JmsInboundMessageConfiguration {

    /**
     * Object.clone copies the four String fields, and since Strings are immutable the copy needs
     * no deeper cloning.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Renders as "name -> publisher", and a field that is still unset prints as "null".
     */
    public String toString() {
        return new StringBuffer().append(queueOrTopicName).append(" -> ").append(publisher).toString();
    }

    private String publisher;
    private String queueConnectionFactory;
    private String topicConnectionFactory;
    private String queueOrTopicName;


    public String getQueueOrTopicName() { return queueOrTopicName; }
    public String getPublisher() { return publisher; }
    public String getQueueConnectionFactory() {  return queueConnectionFactory; }
    public String getTopicConnectionFactory() {  return topicConnectionFactory; }

    public void setPublisher(String publisher) {
        StringUtil.verifyString(publisher, "publisher");
        this.publisher = publisher;
    }

    /**
     * A null or empty value clears the queue factory. A non-empty value is refused with
     * IllegalArgumentException while a topic factory is set, so to switch kinds, clear the topic
     * factory first with null or "".
     */
    public void setQueueConnectionFactory(String queueConnectionFactory) {
        if (StringUtil.isNullOrEmpty(queueConnectionFactory)) {
            this.queueConnectionFactory = null;
        }
        else {
            if (!StringUtil.isNullOrEmpty(this.topicConnectionFactory)) {
                throw new IllegalArgumentException(ErrorMessages.makeConnectionFactoryAlreadySet("topic"));
            }
            this.queueConnectionFactory = queueConnectionFactory;
        }
    }

    public void setQueueOrTopicName(String queueOrTopicName) {
        StringUtil.verifyString(queueOrTopicName, "queueOrTopicName");
        this.queueOrTopicName = queueOrTopicName;
    }

    /**
     * Mirrors setQueueConnectionFactory: clearing always works, but a non-empty topic factory is
     * refused while a queue factory is set.
     */
    public void setTopicConnectionFactory(String topicConnectionFactory) {
        if (StringUtil.isNullOrEmpty(topicConnectionFactory)) {
            this.topicConnectionFactory = null;
        }
        else {
            if (!StringUtil.isNullOrEmpty(this.queueConnectionFactory)) {
                throw new IllegalArgumentException(ErrorMessages.makeConnectionFactoryAlreadySet("queue"));
            }
            this.topicConnectionFactory = topicConnectionFactory;
        }
    }

    /**
     * Checks run in the order name, factory, publisher, so only the first missing value is
     * reported; a completely empty configuration fails on the queue or topic name.
     */
    public void verify() throws EngineException{
        if(StringUtil.isNullOrEmpty(queueOrTopicName)) throw new EngineException(ErrorMessages.makeJmsInboundMustHaveQueueOrTopicSet());
        if(StringUtil.isNullOrEmpty(topicConnectionFactory) && StringUtil.isNullOrEmpty(queueConnectionFactory)) throw new EngineException(ErrorMessages.makeJmsConnectionFactoryNotSet());
        if(StringUtil.isNullOrEmpty(publisher)) throw new EngineException(ErrorMessages.makeJmsDoesNotHaveAPublisher());
    }
}
