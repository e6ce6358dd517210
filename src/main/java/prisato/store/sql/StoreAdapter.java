/*
 * Declares the operations a store offers over flow charts and flow contexts. Loading methods take
 * a caller-supplied JDBC Connection and a logger and may throw SQLException. The remaining methods
 * put, remove, rename, clear and dispose entries and report a cache size. Implementations decide
 * how these are kept; the interface fixes only the signatures.
 */
package prisato.store.sql;

import flux.FlowChart;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.SQLException;

import org.jboss.cache.CacheException;

public interface StoreAdapter {
  
  public FlowChart getFlowChartToExamine(Connection con, Assigned assigned, 
      Logger log) throws java.sql.SQLException;
  
  public FlowChart loadFlowChartAndActionVariables(Connection con, FlowChartImpl flowChart, Logger logger, 
      boolean editMode) throws SQLException;
  
  public void putFlowChart(Connection con, FlowChart flowChart, Logger logger);
  
  public FlowChart getFlowChart(Connection con, String flowChartName, Logger logger) throws java.sql.SQLException;

  public FlowContextImpl getFlowContext(Connection con, long flowContextId, FlowChartImpl flowChart, Logger logger) throws java.sql.SQLException;
  
  public void updateCacheForCommit(String flowChartName, FlowChart flowChart, FlowContextImpl flowContext, Logger logger) throws SQLException;

  public void removeNode(String nodeName, Logger logger);
  
  public void removeFlowContext(String flowChartName, long flowContextId, Logger logger);
  
  public void clear(Logger logger);

  public void rename(String oldName, String newName);

  /**
   * The only method here declared to throw org.jboss.cache.CacheException rather than
   * SQLException.
   */
  public int getCacheSize() throws CacheException;

  public void dispose();
}
