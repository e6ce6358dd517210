/*
 * Static helpers that create audit trail events, each returning a new implementation object typed
 * by its flux interface, so callers need not name the implementation classes. Five of them build
 * client call events from a CallData; the database-failure event is built from the Master.
 */
package prisato.logging.audittrail;

import flux.audittrail.client.EnteringCallEvent;
import flux.audittrail.client.ExitingCallEvent;
import flux.audittrail.client.ExitingCallWithErrorEvent;
import flux.audittrail.client.J2seTransactionCommittedEvent;
import flux.audittrail.client.J2seTransactionRolledBackEvent;
import flux.audittrail.status.EngineDatabaseCommandsFailing;

import prisato.Master;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.audittrail.client.EnteringCallEventImpl;
import prisato.logging.audittrail.client.ExitingCallEventImpl;
import prisato.logging.audittrail.client.ExitingMethodWithErrorEventImpl;
import prisato.logging.audittrail.client.J2seTransactionCommittedEventImpl;
import prisato.logging.audittrail.client.J2seTransactionRolledBackEventImpl;

public class AuditTrailEventFactory {
    
       public static EngineDatabaseCommandsFailing 
            makeEngineDatabaseCommandsFailing(Master master) {
          // Each call creates a fresh event; no instances are cached or shared.
          return new EngineDatabaseCommandsFailingImpl(master);
      }

       
       /**
        * The three call events and the two transaction events all take the same CallData type, so
        * one captured call can feed several events.
        */
       public static EnteringCallEvent makeCallEnteredEvent( CallData data ) {
           return new EnteringCallEventImpl(data);
       }
       
       public static ExitingCallEvent makeCallExitedEvent( CallData data ) {
           return new ExitingCallEventImpl(data);
       }
       
       public static ExitingCallWithErrorEvent 
           makeCallExitedWithError( CallData data ) 
       {
           return new ExitingMethodWithErrorEventImpl( data );
       }
       
       public static J2seTransactionCommittedEvent 
           makeJ2seTransactionCommitted( CallData data ) 
       {
           return new J2seTransactionCommittedEventImpl(data);
       }
       
       public static J2seTransactionRolledBackEvent 
           makeJ2seTransactionRolledBack( CallData data )
       {
           return new J2seTransactionRolledBackEventImpl(data);
       }
}
