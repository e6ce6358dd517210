package prisato.logging.log4j;

import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

/**
 * Hands out a logger that writes to the log4j logger of the channel's name.
 */
public class Log4JFactory extends LoggerFactory {

  public Log4JFactory() {
  }

  /**
   * log4j keeps one logger per name, so each call wraps the same log4j logger for a channel.
   */
  public AbstractLogger getLogger(String channelName) {
    // Each call makes a new wrapper; only the log4j logger underneath is shared.
    return new Log4JLogger(org.apache.log4j.Logger.getLogger(channelName));
  }
}
