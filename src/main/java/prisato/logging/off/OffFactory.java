/*
 * Supplies the logger for the off setting: every getLogger call on one factory returns the same
 * OffLogger, which is created on the first request whatever name is passed.
 */
package prisato.logging.off;

import prisato.logging.AbstractLogger;
import prisato.logging.LoggerFactory;

public class OffFactory extends LoggerFactory {
  private OffLogger logger;

  public OffFactory() {
  }

  public AbstractLogger getLogger(String logger) {
    if (this.logger == null) {
      this.logger = new OffLogger();
    }
    return this.logger;
  }
}
