package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;

/**
 * Sets how long log entries are kept before they are pruned. This needs administrator
 * permission.
 */
public class SetLogExpiration extends NontransactionalCommand
{
  private static final String METHOD_NAME = "flux.Engine.setLogExpiration";

  protected void execute(Logger log)
  {
    // The first message logs the argument. The second logs the value read back from the
    // configuration.
    log.info(ClientMessages.setLogExpiration(expiration));
    master.getConfiguration().setLogExpiration(expiration);
    log.info(ClientMessages.logExpirationSetTo(master.getConfiguration().getLogExpiration()));
  }

  public SetLogExpiration(Master master, String expiration)
  {
    super(master, METHOD_NAME, new Class[]
    { String.class }, new Object[]
    { expiration }, void.class, METHOD_NAME, true);
    this.expiration = expiration;
  }

  private final String expiration;
}
