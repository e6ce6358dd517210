/*
 * A one-method contract that hands a FlowChartImpl to an implementation through init.
 */
package flux.dev;

import prisato.FlowChartImpl;

public interface AdapterFactory {

    public void init( FlowChartImpl oppc );

}
