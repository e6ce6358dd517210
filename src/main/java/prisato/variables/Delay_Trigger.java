package prisato.variables;

import java.io.Serializable;

public class Delay_Trigger implements Serializable, Cloneable {

	public long total_count;
	public long remaining_count;
	// one could specify + prefix to support expression evaluation
	public String delay_timexp;
	public String expire_timexp;
	// absolute time used to store the calculated expire date
	public long expiration_date;	
	// absolute time used to store the datepicker date
	public long schedule_trigger_date;	
	
	/**
	 * default unlimited time delay
	 */
	public Delay_Trigger() {
     // A count of -1 means unlimited. Date fields set to -1 mean not yet calculated or not yet
     // picked.
     total_count=-1;
     remaining_count=-1;
     delay_timexp = "+3s";
     expire_timexp=null;
     expiration_date=-1;
     schedule_trigger_date = -1;          
	}
	
	/**
	 * default the counter undecremented
	 */
	public void reset() {
	    // This restores the full count and clears the calculated dates, but keeps the time
	    // expressions.
	    remaining_count=total_count;
	    expiration_date=-1;
	    schedule_trigger_date=-1;
    }
	
  /**
   * clone method
   * @return Object - the clone
   */
  public Object clone() throws CloneNotSupportedException {
    // The clone is shallow. Only primitives and immutable Strings are copied, so sharing them is
    // harmless.
    return super.clone();
  }

	
}
