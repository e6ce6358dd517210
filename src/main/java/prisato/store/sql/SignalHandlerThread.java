/*
 * Runs database lookups for signals and file contents through a message thread. Each lookup is
 * wrapped in a handler object and passed to handleRequest together with the class its result must
 * have. Every handler extends TransactionalHandler, which passes itself to a TransactionHandler
 * and returns the value left in result. FileContentsHandler reads a byte array variable for a
 * FileDataImpl, and SignalHandler reads the set of raised signal names for a flow chart. The
 * result classes are resolved by name and cached in static fields.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.rmi.MessageThread;
import prisato.store.sql.persist.VariableFinder;
import prisato.variables.businessprocessmanagement.FileDataImpl;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Handle signals and file contents.
 */
public class SignalHandlerThread extends MessageThread {

   private static final String NAME = "Signal Handler";
   protected Master master;


   protected void init() throws EngineException {
   }

   private static class FileContentsHandler extends TransactionalHandler {
      private final FileDataImpl data;

      public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
         VariableFinder finder = new VariableFinder(master.getStore());
         SqlStore store = master.getStore();
         // The array class is looked up lazily by its JVM name "[B" and cached, and a fresh empty
         // LinkedList is passed on each call.
         result = (byte[]) finder.retrieveVariable
               (con, store, (byteArrayClass != null ? byteArrayClass :
                     (byteArrayClass = classForName("[B"))), data.userVariable,
                     new LinkedList());
         // A missing variable yields a zero-length array rather than null, so callers always
         // receive an array.
         if (result == null) result = new byte[0];
      }

      public FileContentsHandler(Master m, Logger l, FileDataImpl da) {
         super(m, l);
         data = da;
      }
   }

   private static Class byteArrayClass = null;

   public synchronized byte[] getFileContents(FileDataImpl data, Logger log) throws EngineException, RemoteException {
      return (byte[]) handleRequest(new FileContentsHandler
            (master, log, data), (byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B"))));
   }


   private static class SignalHandler extends TransactionalHandler {
      private final long flowChartPk;

      public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
         SignalTable signalTable = master.getStore().getTableValidator().SIGNAL_TABLE;
         result = signalTable.findSignals(con, signalTable.raisedSignals, flowChartPk);
      }

      public SignalHandler(Master m, Logger l, long flowChartPK) {
         super(m, l);
         flowChartPk = flowChartPK;
      }

   }

   private static Class setClass;

   public Set findRaisedSignals(long flowChartPk, Logger log) throws EngineException {
      try {
         // A RemoteException becomes an empty HashSet, so callers see that failure the same as a
         // flow chart with no raised signals; an EngineException still propagates.
         return (Set) handleRequest(new SignalHandler(master, log, flowChartPk), 
               (setClass != null ? setClass : (setClass = classForName("java.util.Set"))));
      }
      catch (RemoteException e) {
         return new HashSet();
      }
   }

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         // A class that cannot be found is rethrown as an Error, so callers of this helper need no
         // checked exception handling.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   public SignalHandlerThread(Master master) {
      super(NAME);
      this.master = master;
      start();
   }

   private abstract static class TransactionalHandler extends UseAndCloseConnectionInternal
         implements MessageThread.Handler {

      private final TransactionHandler handler;

      protected Object result;

      /**
       * Subclasses must store their value in result inside doDatabaseWork, because doit returns
       * that field unchanged once the TransactionHandler call comes back.
       */
      public final Object doit() throws EngineException {
         handler.executeAndThrowEngineException(this);
         return result;
      }

      public TransactionalHandler(Master m, Logger l) {
         handler = new TransactionHandler(m, l);
      }
   }
}
