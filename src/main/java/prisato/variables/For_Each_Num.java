/*
 * Numeric loop bounds; stepping defaults to 1, start and end to 0.
 */
package prisato.variables;

public class For_Each_Num extends For_Each {
	
	public double start_number;
	public double end_number;
	public double stepping;
	
	public For_Each_Num() {
		stepping=1;
	}

}
