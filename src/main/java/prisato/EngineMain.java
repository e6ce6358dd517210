package prisato;

import flux.Configuration;
import flux.Engine;
import flux.EngineException;
import flux.Factory;

/**
 * Starts an engine from a configuration file and keeps it running until it is stopped.
 * <p>
 * Usage: <code>java prisato.EngineMain engine.properties</code>
 * <p>
 * The file holds the engine's configuration as properties, one per setting, named in upper case
 * with underscores (see flux.Configuration), for example DATABASE_TYPE, URL, MAX_CONNECTIONS. The
 * file is looked up on the class path first, then in the working directory; settings left out
 * keep their defaults, which run the engine on an embedded in-memory database. With
 * RMI_SERVER=true the engine is served over RMI under SERVER_NAME in the registry on
 * REGISTRY_PORT, where remote clients look it up with Factory.lookupRmiEngine. The engine runs
 * until it is disposed or the JVM is stopped; on stop it is disposed.
 */
public class EngineMain
{
  public static void main(String[] args) throws Exception
  {
    // Exactly one argument is accepted. Anything else prints the usage line and exits with code 2.
    if (args.length != 1) {
      System.err.println("usage: java prisato.EngineMain <configuration.properties>");
      System.exit(2);
    }
    final Engine engine = start(args[0]);
    // The hook is added only once start has succeeded. If start throws, main throws and no hook is
    // left behind.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run()
      {
        try {
          // The engine may already have been disposed before the JVM stops. The check avoids
          // disposing it twice.
          if (!engine.isDisposed()) {
            engine.dispose();
          }
        }
        catch (Exception e) {
          // The JVM is going down anyway.
        }
      }
    });
    // Keeps main from returning while the engine runs.
    waitUntilDisposed(engine);
  }

  /**
   * Makes the engine from the configuration file through the factory and starts it.
   */
  public static Engine start(String configurationFile) throws Exception
  {
    Factory factory = Factory.makeInstance();
    Configuration configuration = factory.makeConfigurationFromProperties(configurationFile);
    Engine engine = factory.makeEngine(configuration);
    engine.start();
    return engine;
  }

  /**
   * Returns once the engine has been disposed, checking every second.
   */
  public static void waitUntilDisposed(Engine engine) throws InterruptedException
  {
    // Polls once a second, so this returns up to a second after disposal.
    while (true) {
      try {
        if (engine.isDisposed()) {
          return;
        }
      }
      catch (EngineException e) {
        // An engine that cannot answer, locally or over RMI, counts as disposed.
        return;
      }
      catch (java.rmi.RemoteException e) {
        return;
      }
      Thread.sleep(1000);
    }
  }
}
