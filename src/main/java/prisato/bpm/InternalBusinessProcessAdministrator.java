/*
 * Adds confirmWithJoin, which takes a form map and returns a trigger, to the administrator
 * interface; both wrappers cast their delegates to this type to reach it.
 */
package prisato.bpm;

import flux.EngineException;
import flux.bpm.BusinessProcessAdministrator;
import flux.bpm.BusinessProcessTrigger;

import java.rmi.RemoteException;
import java.util.Map;

public interface InternalBusinessProcessAdministrator
  extends BusinessProcessAdministrator
{
  public BusinessProcessTrigger confirmWithJoin(Map form)
    throws EngineException, RemoteException;
}
