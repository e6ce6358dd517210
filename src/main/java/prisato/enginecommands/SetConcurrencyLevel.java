/*
 * Sets the engine's concurrency level on the master's configuration, logging the requested value
 * before and the stored value after.
 */
package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

public class SetConcurrencyLevel extends NontransactionalCommand
{
  private static final String METHOD_NAME = "flux.Engine.setConcurrencyLevel";

  protected void execute(Logger log)
  {
    log.info(ClientMessages.setConcurrencyLevel(desired));
    master.getConfiguration().setConcurrencyLevel(desired);
    // Reads the level back from the configuration rather than logging desired, so the log shows
    // what the configuration actually holds.
    log.info(ClientMessages.concurrencyLevelSetTo(master.getConfiguration()
        .getConcurrencyLevel()));
  }

  public SetConcurrencyLevel(Master master, int level)
  {
    super(master, METHOD_NAME, new Class[]
    { int.class }, new Object[]
    { new Integer(level) }, void.class, ClientNdcMessages
        .setConcurrencyLevelNdc(level), true);
    desired = level;
  }

  private int desired;
}
