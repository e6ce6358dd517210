package com.dratetro.workgroup.timesync.consumer;

import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.JiniConfigurationProvider;

import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Setup class for the Avid Time Synchronization Consumer
 * <p> This class is responsible for setting up and taking down the ATS Consumer</p>
 */
public class AvidTimeSynchronizationServiceConsumerSetup {
   
   private static final AvidTimeSynchronizationServiceConsumerSetup INSTANCE = 
      new AvidTimeSynchronizationServiceConsumerSetup();
 
   private boolean m_bInstalled;
   private static final Logger logger = 
      Logger.getLogger( "Avid Time Synchronization Service Consumer Setup" );
   
   /**
    * This INVALID AvidTimeSynchronizationServiceConsumer is returned if the 
    * AvidTimeSynchronizationServiceConsumer fails to install.
    */
   private static final AvidTimeSynchronizationServiceConsumer INVALID_CONSUMER = null;
   
   /**
    * Returns an active AvidTimeSynchronizationServiceConsumer
    * @return the actual AvidTimeSynchronizationServiceConsumer
    */
   public static AvidTimeSynchronizationServiceConsumer getConsumer()
   {
      // check to see if we should install...
      try {
         // Installs on first request; install and the flag are not synchronized, so concurrent
         // first calls can both install.
         if (!getInstance().m_bInstalled)
            getInstance().install();
         
         return getInstance().m_timeSyncConsumer;
      } catch (ConfigurationException e) {
         logger.severe("Could not getConsumer.  Could not install AvidTimeSynchronizationServiceConsumerSetup.  Details: " + e);
      } catch (IServiceRegistrant.RegistrationException e) {
         logger.severe("Could not getConsumer.  Could not install AvidTimeSynchronizationServiceConsumerSetup.  Details: " + e);
      }
      // Null is returned whenever install fails, so callers must check before use.
      return INVALID_CONSUMER;
   }

   /**
    * Holder of the actual AvidTimeSynchronizationServiceConsumer
    */
   private AvidTimeSynchronizationServiceConsumer m_timeSyncConsumer = null;
   
   /**
    * Constructor for the AvidTimeSynchronizationServiceConsumerSetup
    */
   private AvidTimeSynchronizationServiceConsumerSetup()
   {
   }
   
   /**
    * Returns the instance reference to the AvidTimeSynchronizationServiceConsumerSetup
    * We don't check to see if it is installed or not...
    * @return a reference to the Time Synchronization Service Consumer Setup
    */
   public static AvidTimeSynchronizationServiceConsumerSetup getInstance()
   {
      return INSTANCE;
   }
   
   /**
    * Creates the actual AvidTimeSynchronizationServiceConsumer.  A ConfigurationException is thrown 
    * if the configuration is unavailable, registration fails or install was already called.
    * @throws ConfigurationException
    * @throws IServiceRegistrant.RegistrationException 
    */
   public void install() throws ConfigurationException, IServiceRegistrant.RegistrationException
   {
      // A second install is treated as a configuration error rather than ignored.
      if (m_bInstalled) {
         logger.severe( "AvidTimeSynchronizationServiceConsumerSetup.install failed because it has already been called." );
         throw new ConfigurationException("Install() called more than once!");
      }
      
      try
      {
         // Only checks that configuration is reachable; the result is unused.
         JiniConfigurationProvider.getConfiguration();
      } catch (ConfigurationException e) {
         logger.severe( "Could not install TimeSyncConsumer.  Details: " + e );
         throw new ConfigurationException("AvidTimeSynchronizationServiceConsumerSetup hasn't been setup properly!", e);
      }
      
      m_timeSyncConsumer = AvidTimeSynchronizationServiceConsumer.getInstance();
      
      try {
         // Any register failure is wrapped so callers deal with just two exception types.
         m_timeSyncConsumer.register();
      } catch (Exception e) {
         logger.severe( "Could not install TimeSyncConsumer.  Details: " + e );
         throw new ConfigurationException("AvidTimeSynchronizationServiceConsumerSetup hasn't been setup properly!", e);
      }
      
      // Set last so a failed install can be retried.
      m_bInstalled = true;
   }
   
   /**
    * Removes the existing AvidTimeSynchronizationServiceConsumer.
    *
    */
   public void remove()
   {
       // Does nothing unless installed, so repeated calls are harmless; unregister errors still
       // clear the state.
       if (m_bInstalled) {
          try {
             m_timeSyncConsumer.unregister();
          } catch (Exception e) {
             logger.severe( "Could not remove AvidTimeSynchronizationServiceConsumer.  Details: " + e );
          }
          m_timeSyncConsumer = null;
          m_bInstalled = false;
       }
   }
}
