package prisato.variables;

import java.io.Serializable;

/**
 * Defines RMI for Dynamic RMI Java action with Java class, method, and property.
 */
public class Dy_Rmi implements Serializable, Cloneable {
  public String host;
  public String bind_name;
  public int port;

	public Dy_Rmi() {
	}

  /**
   * clone method
   * @return Object - the clone
   */
  public Object clone() throws CloneNotSupportedException {
    // The clone is shallow, and all fields are primitives or Strings.
    return super.clone();
  }
}
