package prisato.variables;

import java.io.Serializable;

public abstract class For_Each implements Serializable, Cloneable {
	public double current_count;	// current loop index
	public String loop_index; // loop index variable name
	
	public For_Each() {
    // A new loop starts at index 0 with the loop variable named "i".
    current_count=0;
    loop_index="i";
	}
	
  /**
   * clone method
   * @return Object - the clone
   */
  public Object clone() throws CloneNotSupportedException {
    // The clone is shallow. Subclass references such as collections are shared with the copy.
    return super.clone();
  }

}
