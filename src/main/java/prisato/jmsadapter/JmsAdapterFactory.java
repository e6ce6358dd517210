/*
 * Chooses the JMS adapter for an engine configuration: a no-op NullJmsAdapter when the
 * configuration lists no inbound JMS configurations, otherwise a JmsAdapterManager created by name
 * through reflection.
 */
package prisato.jmsadapter;

import flux.Configuration;
import flux.EngineException;

import prisato.ClassForName;

public class JmsAdapterFactory {


    public static JmsAdapterInterface makeJmsAdapter(Configuration config)throws EngineException{

        if(config.getJmsInboundMessageConfiguration().isEmpty()){
            return new NullJmsAdapter();

        }else{
            try {
                // Any failure to load or instantiate the class comes back wrapped in
                // EngineException.
                return (JmsAdapterInterface) ClassForName.forName("prisato.jmsadapter.JmsAdapterManager").newInstance();
            } catch (Exception e) {
                throw new EngineException(e);
            }
        }

    }

    private JmsAdapterFactory(){}

}
