/*
 * Represents one table column whose SQL name and type may be overridden by DatabaseInfo mappings.
 * Its toString returns the mapped name, so a Column can be joined directly into SQL text;
 * fqColumnName adds the table prefix, and getColumn produces the column's DDL fragment.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.Attribute;
import prisato.logging.messages.SystemMessages;

public class Column {	
	private final String name;	
	private final int intType;
	private final Attribute[] attributes;
	private final Table table;
	
	public String fqColumnName() {
		return new StringBuffer().append(table).append('.').append(this).toString();
	}
	
	/**
	 * Builds "NAME TYPE" and adds each attribute's string form after a space. For example, with no
	 * overrides a VARCHAR column named HOST gives "HOST VARCHAR(128)".
	 */
	String getColumn(DatabaseInfo dbInfo) {
		StringBuffer result=new StringBuffer(this+" "+remapType(dbInfo));
		if (attributes!=null) {
			for(int index=0; index<attributes.length; index++) {
				result.append(' '+attributes[index].toString());
			}
		}
		return result.toString();
	}

	public String toString() {
		return this.name;
	}
	
	/**
	 * Looks up the key "TABLE.COLUMN", using the table name without its prefix, and falls back to
	 * the bare type name if the lookup yields null.
	 */
	private final String remapType(DatabaseInfo dbInfo) {
		String mappedColumn=dbInfo.getMappedColumnType(
				this.table.getMappedNameWithoutPrefix()+"."+this.toString(), this.intType);
		if (mappedColumn!=null) {
			return mappedColumn;
		}
		return DatabaseInfo.mapSqlIntegerToString(intType);
	}

	public Column(DatabaseInfo dbInfo, Table table, String name, int type,
			Attribute[] attributes, Logger log) {

		this.table = table;
		this.name  = dbInfo.getMappedColumnName(table.getDefaultName(), name.toUpperCase());
		
		// Compares by reference, so the remap is logged at finest level whenever the mapped name
		// is a different String object from the one passed in.
		if (name != this.name) {
			log.finest(SystemMessages.remappingColumnName(name, this.name));
		}
		
		// The type is stored after remapping, so later DDL uses the overridden type.
		this.intType = dbInfo.getMappedSqlType(type);
		this.attributes = attributes;
	}	
}
