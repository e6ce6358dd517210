package prisato;

import flux.EngineException;

import java.util.Date;

/**
 * Class that provides common helper methods to configuration
 * objects when the configurations have to programmatically 
 * create simple time objects
 *
 */
public class ConfigurationHelper {
    /**
     * Returns how far ahead the expression lands from now; for example, an expression one minute
     * ahead gives about 60000.
     */
    public static long getTimeExpressionAsMillisecondOffset(String te) {
        Date now = new Date();
        Date then = null;
        try {
            then = (new EngineHelperImpl()).applyTimeExpression(now, te, null, null);
        } catch (EngineException e)
        { }
        // If the expression fails, then stays null and this line throws NullPointerException.
        return then.getTime() - now.getTime();
    }
}
