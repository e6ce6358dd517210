package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;

/**
 * Sets how long audit trail entries are kept before they are pruned. This needs administrator
 * permission.
 */
public class SetAuditTrailExpiration extends NontransactionalCommand
{
  private static final String METHOD_NAME = "flux.Engine.setAuditTrailExpiration";

  protected void execute(Logger log)
  {
    // The first message logs the argument. The second logs the value read back from the
    // configuration.
    log.info(ClientMessages.setAuditTrailExpiration(expiration));
    master.getConfiguration().setAuditTrailExpiration(expiration);
    log.info(ClientMessages.auditTrailExpirationSetTo(master.getConfiguration().getAuditTrailExpiration()));
  }

  public SetAuditTrailExpiration(Master master, String expiration)
  {
    super(master, METHOD_NAME, new Class[]
    { String.class }, new Object[]
    { expiration }, void.class, METHOD_NAME, true);
    this.expiration = expiration;
  }

  private final String expiration;
}
