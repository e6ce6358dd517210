package prisato.core.heartbeat;

import flux.Configuration;
import flux.audittrail.status.ErrorCondition;

import prisato.Master;

/**
 * Heartbeat that reports something wrong with the engine. It carries the engine's configuration,
 * captured at construction like the rest of the heartbeat, to help find why the error occurred.
 */
public abstract class ErrorConditionImpl extends HeartbeatImpl implements ErrorCondition
{
    private Configuration configuration;

    public boolean isErrorCondition()
    {
        return true;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * The configuration's settings as text, one "name=value" per getter, for the log.
     */
    public String getConfigurationString()
    {
        StringBuffer result = new StringBuffer();
        java.lang.reflect.Method[] methods = Configuration.class.getMethods();
        // getMethods returns methods in no fixed order, so sorting by name keeps the text the same
        // between runs.
        java.util.Arrays.sort(methods, new java.util.Comparator() {
            public int compare(Object o1, Object o2)
            {
                return ((java.lang.reflect.Method) o1).getName().compareTo(((java.lang.reflect.Method) o2).getName());
            }
        });
        for (int i = 0; i < methods.length; i++) {
            // Only no-argument methods whose names start with "get" are listed, so boolean "is"
            // getters are left out.
            String name = methods[i].getName();
            // Passwords stay out of the log.
            if (!name.startsWith("get") || methods[i].getParameterTypes().length > 0
                || name.toLowerCase().indexOf("password") >= 0) {
                continue;
            }
            try {
                // substring(3) drops "get"; for example, a getter getX returning 10 gives "X=10".
                result.append(name.substring(3)).append('=')
                    .append(methods[i].invoke(configuration, new Object[0])).append('\n');
            }
            catch (Exception e) {
                // A getter that throws is shown as "name=?" so that one failure does not lose the
                // rest.
                result.append(name.substring(3)).append("=?\n");
            }
        }
        return result.toString();
    }

    public ErrorConditionImpl( Master master )
    {
        super( master );
        configuration = master.getConfiguration();
    }
}
