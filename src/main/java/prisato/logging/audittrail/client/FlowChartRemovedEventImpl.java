/*
 * Event recording that a flow chart was removed. It does not use CallData; instead it copies the
 * engine name and transaction id from the Master at construction, so later changes on the Master
 * do not show in the event.
 */
package prisato.logging.audittrail.client;

import flux.FlowChart;
import flux.audittrail.client.FlowChartRemovedEvent;

import prisato.Master;

public class FlowChartRemovedEventImpl implements FlowChartRemovedEvent{


  private static final String NAME = "flux.audittrail.client.FlowChartRemovedEvent";

  private FlowChart flowChart;
  private String engineName;
  private String transactionId;


  @Override
  public FlowChart getFlowChart() {
    return flowChart;
  }

  @Override
  public String getEngineName() {
    return engineName;
  }

  @Override
  public String getName(){
    return NAME;
  }


  /**
   * For a flow chart named "payroll" the message is "Removed payroll."; toString returns this same
   * text.
   */
  public String getMessage(){
    return new StringBuffer().append("Removed ").append(flowChart.getName()).append(".").toString();
  }


  @Override
  public String getTransactionId() {
    return transactionId;
  }

  @Override
  public String toString(){
    return getMessage();
  }

  public FlowChartRemovedEventImpl(Master master, FlowChart flowchart){
    this.flowChart = flowchart;
    this.engineName = master.getEngineName();
    this.transactionId = master.getTransactionId();
  }
}
