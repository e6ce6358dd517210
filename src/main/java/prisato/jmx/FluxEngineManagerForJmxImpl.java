/*
 * Exposes one Flux engine to JMX as operations that return text. The create and lookup operations
 * load a Configuration from a properties or XML file. They then either build a local engine or
 * look up a remote one over RMI, and store it in the engine field; start, stop, the running check
 * and dispose then act on that field. Every operation reports its outcome as a message string
 * instead of throwing, so an exception reaches callers only as its getMessage text. An engine must
 * be created or looked up before the other operations act, and disposed before a new one can be
 * created.
 */
package prisato.jmx;

import flux.Configuration;
import flux.Engine;
import flux.Factory;
import flux.jmx.FluxEngineManagerForJmxMBean;

public class FluxEngineManagerForJmxImpl implements FluxEngineManagerForJmxMBean {

    /**
     * The last configuration parsed. It is replaced on every parse that succeeds, even when
     * creating or looking up the engine then fails.
     */
    private Configuration config = null;
    /**
     * The single managed engine; it is null until created or looked up, and null again after a
     * successful dispose.
     */
    private Engine engine = null;

    @SuppressWarnings("unused")
    private boolean isCreatedAsNew = false;

    public String createFluxEngineFromPropertiesConfigurationFile(
            String propertiesFile) {
        return lookupOrCreateFluxEngine(propertiesFile, true, false);
    }

    public String createFluxEngineFromXmlConfigurationFile(String xmlFile) {
        return lookupOrCreateFluxEngine(xmlFile, true, true);
    }

    /**
     * The field is cleared only after dispose returns normally, so if dispose fails the engine is
     * still held and dispose can be called again.
     */
    public String disposeFluxEngine() {
        if (engine != null) {
            try {
                engine.dispose();
                engine = null;
                return "Flux engine successfully disposed.";
            } catch (Exception e) {
                return e.getMessage();
            }
        } else
            return "Flux engine must be created first.";
    }

    public String checkIfFluxEngineIsRunning() {
        if (engine == null)
            return "Flux engine must be created first.";
        else {
            try {
                if (engine.isRunning())
                    return "Engine is running.";
                else
                    return "Engine is not running.";
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }

    public String lookupRemoteFluxEngineFromPropertiesConfigurationFile(
            String propertiesFile) {
        return lookupOrCreateFluxEngine(propertiesFile, false, false);
    }

    public String lookupRemoteFluxEngineFromXmlConfigurationFile(String xmlFile) {
        return lookupOrCreateFluxEngine(xmlFile, false, true);
    }

    public String startFluxEngine()  {
       if(engine != null) {
           try {
               engine.start();
               return "Flux engine successfully started.";
           } catch (Exception e) {
               return e.getMessage();
           }
       }else return "Flux engine must be created first.";
    }

    public String stopFluxEngine() {

        if(engine != null){
            try{
               engine.stop();
               return "Flux engine successfully stopped.";
            } catch (Exception e) {
                return e.getMessage();
            }
        }else return "Flux engine must be created first.";
    }

    /**
     * Shared by the four create and lookup entry points. createNew chooses makeEngine or
     * lookupRmiEngine, and isXmlConfigFile chooses the parser and the wording of the missing-file
     * message.
     */
    private final String lookupOrCreateFluxEngine(String propFile, boolean createNew, boolean isXmlConfigFile) {

        // Only creation is blocked here; a lookup while an engine is held replaces the reference
        // without disposing the old engine.
        if (engine != null && createNew)
            return "You must dispose the current engine before creating a new one.";

        // For example, an empty XML path returns "Flux XML properties file not specified.", and an
        // empty properties path returns "Flux properties file not specified.".
        if (propFile == null || propFile.equals("") ) {
            String xmlStr = "";
            if(isXmlConfigFile) xmlStr = "XML ";
            return new StringBuffer().append("Flux ").append(xmlStr).append("properties file not specified.").toString();
        }

        try {
            // The engine field is assigned only after makeEngine or lookupRmiEngine returns, so a
            // failure at any step leaves the previous engine in place and returns the exception
            // message.
            if(isXmlConfigFile) config = Factory.makeInstance().makeConfigurationFromXml(propFile);
            else config = Factory.makeInstance().makeConfigurationFromProperties(propFile);

            if (createNew) return createFluxInstance();
            else return lookupFluxInstance();

        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    private final String createFluxInstance() throws Exception  {
        engine = Factory.makeInstance().makeEngine(config);
        isCreatedAsNew = true;
        return "Created and initialized Flux Engine";
    }

    private final String lookupFluxInstance() throws Exception  {
        engine = Factory.makeInstance().lookupRmiEngine(config);
        isCreatedAsNew = false;
        return "Successfully looked up the Flux Engine";
    }
}
