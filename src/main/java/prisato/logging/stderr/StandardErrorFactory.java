/*
 * Supplies the standard-error logger: every getLogger call on one factory returns the same
 * StdErrLogger, which is created lazily on the first request whatever name is passed.
 */
package prisato.logging.stderr;

import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

public class StandardErrorFactory extends LoggerFactory {
  private StdErrLogger logger;

  public StandardErrorFactory() {
  }

  public AbstractLogger getLogger(String logger) {
    if (this.logger == null) {
      this.logger = new StdErrLogger();
    }
    return this.logger;
  }
}
