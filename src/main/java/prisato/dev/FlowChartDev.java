/*
 * Flow chart that is also a cloneable action, exposing a seal.
 */
package prisato.dev;

import flux.FlowChart;

public interface FlowChartDev extends FlowChart, ActionDev {

  public Object clone() throws CloneNotSupportedException;

  public long getSeal();

}
