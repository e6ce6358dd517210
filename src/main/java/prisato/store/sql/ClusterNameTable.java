/*
 * Maps CLUSTER_NAME, a table read as one row holding a cluster id and an optional name. insert
 * writes that row, while getName, getId and setName use no WHERE clause, so the readers take the
 * first row returned and setName updates every row.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ClusterNameTable extends Table {
	
  public final Column id;
  public final Column name;
  
  public void  insert(Connection con,String id,String name) throws SQLException{
	// Binds id to the first parameter and name to the second of the table's generated insert.
	PreparedStatement ps = con.prepareStatement(this.makeInsertIntoTableSql());
	ps.setString(1,id);
	ps.setString(2,name);
	ps.executeUpdate();
  }
  
  /**
   * Returns null when the table is empty and "" when a row exists but its name is null, so callers
   * can tell the two cases apart.
   */
  public String getName(Connection con) throws SQLException{
	String retVal = null;
	PreparedStatement ps = con.prepareStatement(new StringBuffer( ).append("SELECT * FROM ").append(this.toString()).toString());
	ResultSet rs = ps.executeQuery();
	try{
		if(rs.next()){
			retVal = rs.getString(this.name.toString());
			if(retVal == null){
				retVal  = "";
			}
		}	
	  }finally{
		  if(rs != null){
			  rs.close();
		  }
	  }
	return retVal;
  }
  
  /**
   * Returns null for an empty table or a null id.
   */
  public String getId(Connection con) throws SQLException{
	String retVal = null;
	PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT * FROM ").append(this.toString()).toString());
	ResultSet rs = ps.executeQuery();
	if(rs.next()){
		retVal = rs.getString(this.id.toString());
	}
	return retVal;
  }
  
  public void setName(Connection con,String name) throws SQLException{
	PreparedStatement ps = con.prepareStatement( new StringBuffer( ).append("UPDATE ").append( this ).append(" SET ")
	            .append(this.name).append(" = ?").toString());
	ps.setString(1,name);
	ps.executeUpdate();
  }
  
  public ClusterNameTable(DatabaseInfo dbInfo,String prefix,Logger log){
	  
	  super(dbInfo,"CLUSTER_NAME",prefix,log,false);
	  this.id = makeColumn(dbInfo,"ID",Types.VARCHAR,TableValidator.NOT_NULL_PRIMARY_KEY,log);
	  this.name = makeColumn(dbInfo,"NAME",Types.VARCHAR,null,log);
  }
}
