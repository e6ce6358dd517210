package prisato.logging.jdk;

import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

/**
 * Hands out a logger that writes to the java.util.logging logger of the channel's name.
 */
public class JdkLoggerFactory extends LoggerFactory {

  public JdkLoggerFactory() {
  }

  /**
   * java.util.logging keeps one logger per name, so each call wraps the same logger for a channel.
   */
  public AbstractLogger getLogger(String channelName) {
    // The logger for a name is created the first time that name is asked for.
    return new JdkLogger(java.util.logging.Logger.getLogger(channelName));
  }
}
