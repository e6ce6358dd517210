/*
 * Serializable holder for an integer result plus stdout and stderr text.
 */
package prisato.variables;

import java.io.Serializable;

public class Agent_Result implements Serializable, Cloneable {
  public int result;
  public String stdout;
  public String stderr;
  public Agent_Result() {
  }
}
