package prisato.variables;

import java.io.Serializable;

/**
 * Defines fixed RMI for Java action with Java class, method, and property.
 */
public class Rmi implements Serializable, Cloneable {
  public String host;
  public String bind_name;
  public int port;

	public Rmi() {
	}

  /**
   * clone method
   * @return Object - the clone
   */
  public Object clone() throws CloneNotSupportedException {
    Object clone;
    clone = super.clone();
    // The clone is shallow, and all fields are primitives or Strings.
    return clone;
  }
}
