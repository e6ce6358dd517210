package prisato.logging.commons;

import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

import org.apache.commons.logging.LogFactory;

/**
 * Hands out a logger that writes to the commons-logging log of the channel's name; commons-logging
 * picks the library underneath.
 */
public class CommonsLoggerFactory extends LoggerFactory {

  public CommonsLoggerFactory() {
  }

  public AbstractLogger getLogger(String channelName) {
    // Each call makes a new wrapper; LogFactory returns the log for that name.
    return new CommonsLogger(LogFactory.getLog(channelName));
  }
}
