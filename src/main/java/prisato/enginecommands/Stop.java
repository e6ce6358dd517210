/*
 * Stops the engine through internalStop and logs a closing message once the call returns.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

public class Stop extends NontransactionalCommand
{

  protected void execute(Logger log) throws EngineException
  {
    master.getEngine().internalStop();
    // Logged only after internalStop returns; if it throws, the message is skipped.
    log.info(ClientMessages.stopEngineEnd());
  }

  protected void performSecurityChecks()
  {
    // With enforceSecurity false, no permission is checked at all.
    if (enforceSecurity)
    {
      super.performSecurityChecks();
    }
  }

  public Stop(Master master, boolean enforceSecurity)
  {
    super(master, METHOD_NAME, new Class[] {}, new Object[] {}, void.class,
        ClientNdcMessages.stopNdc(), true);
    this.enforceSecurity = enforceSecurity;
  }

  boolean enforceSecurity;

  private static final String METHOD_NAME = "flux.Engine.stop";

}
