/*
 * Error condition for failing engine database commands. It passes the master to ErrorConditionImpl
 * and reports the fully qualified EngineDatabaseCommandsFailing interface name as its name.
 */
package prisato.logging.audittrail;

import flux.audittrail.status.EngineDatabaseCommandsFailing;

import prisato.Master;
import prisato.core.heartbeat.ErrorConditionImpl;

public class EngineDatabaseCommandsFailingImpl extends ErrorConditionImpl implements EngineDatabaseCommandsFailing {
    private static Class engineDatabaseCommandsFailingClass;
  public String getName() {
      // The interface class is loaded on the first getName call and kept in the static field. If
      // it is missing, a NoClassDefFoundError is thrown.
      return (engineDatabaseCommandsFailingClass !=null?engineDatabaseCommandsFailingClass
                  :(engineDatabaseCommandsFailingClass =loadClass("flux.audittrail.status.EngineDatabaseCommandsFailing"))).getName();

  }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


  public EngineDatabaseCommandsFailingImpl(Master master) {
    super(master);
  }
}
