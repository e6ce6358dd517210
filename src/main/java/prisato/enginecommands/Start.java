/*
 * Starts the engine through internalStart outside any transaction.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

public class Start extends NontransactionalCommand
{

  protected void execute(Logger log) throws EngineException
  {
    master.getEngine().internalStart();
  }

  /**
   * When built with enforceSecurity false, the inherited check is skipped entirely and the engine
   * starts without any permission check.
   */
  protected void performSecurityChecks()
  {
    if (enforceSecurity)
    {
      super.performSecurityChecks();
    }
  }

  public Start(Master master, boolean enforceSecurity)
  {
    super(master, METHOD_NAME, new Class[] {}, new Object[] {}, void.class,
        ClientNdcMessages.startNdc(), true);
    this.enforceSecurity = enforceSecurity;
  }

private boolean enforceSecurity;

  private static final String METHOD_NAME = "flux.Engine.start";

}
