/*
 * Static helpers for the SQL store. They bind nullable long, timestamp and string values to
 * statements, using the database's mapped SQL type when the value is null. They also read
 * character large objects into strings and turn user wildcard patterns into SQL LIKE patterns.
 * Each method works alone and no state is shared.
 */
package prisato.store.sql;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.NestedSQLException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DatabaseUtils {
    public static void setPossibleNullLong(DatabaseInfo dbInfo, PreparedStatement ps, int index, Number value) throws SQLException {
        // A null is bound with the SQL type the database info maps BIGINT to; any other Number is
        // bound through longValue, so a fractional value such as 2.7 becomes 2.
        if(value == null) {
            ps.setNull(index, dbInfo.getMappedSqlType(Types.BIGINT));
        } else {
            ps.setLong(index, value.longValue());
        }
    }
    
    public static void setPossibleNullLong(DatabaseInfo dbInfo, Statement ps, int index, Number value) {
        if(value == null) {
            ps.setObject(index, value, dbInfo.getMappedSqlType(Types.BIGINT));
        } else {
            ps.setLong(index, value.longValue());
        }
    }
    
    public static void setPossibleNullTimestamp(DatabaseInfo dbInfo, Statement ps, int index, Timestamp value) {
        if(value == null) {
            ps.setObject(index, value, dbInfo.getMappedSqlType(Types.TIMESTAMP));
        } else {
            ps.setTimestamp(index, value);
        }
    }

    public static void setPossibleNullTimestamp(DatabaseInfo dbInfo, PreparedStatement ps, int index, Timestamp value) throws SQLException {
        if(value == null) {
            ps.setObject(index, value, dbInfo.getMappedSqlType(Types.TIMESTAMP));
        } else {
            ps.setTimestamp(index, value);
        }
    }    

    public static void setPossibleNullString(DatabaseInfo dbInfo, Statement s, int index, String value) {
        if(value == null) {
            s.setObject(index, value, dbInfo.getMappedSqlType(Types.VARCHAR));
        } else {
            s.setString(index, value);
        }
    }

    public static String convertClobToString(Object possibleClob) throws SQLException {
      // A driver may hand back a text column as a String or as a Clob, and both come back as text;
      // any other value, null included, yields null.
      if(possibleClob instanceof String) {
         return (String)possibleClob;
      } else if(possibleClob instanceof Clob) {
         Clob clob = (Clob)possibleClob;
         Reader reader = clob.getCharacterStream();
         StringBuffer sb = new StringBuffer();
         // The stream is drained 128 characters at a time; a read failure is rethrown as
         // NestedSQLException and a failure while closing is ignored.
         char[] c = new char[128];
         try {
            int i = reader.read(c);
            while(i != -1) {
               sb.append(c, 0, i);
               i = reader.read(c);
            }                
         } catch (IOException e) {
            throw new NestedSQLException(e);
         } finally {
            try {
               reader.close();
            } catch (IOException e) {}
         }
         return sb.toString();
      }
      return null;
   }
   
   /**
    * Converts wildcard syntax to SQL LIKE syntax: * becomes % and ? becomes _, so a*b? gives a%b_.
    * A backslash before * or ? is removed and keeps that character literal. A doubled backslash
    * collapses to one, and a backslash before any other character throws EngineException.
    */
   public static String replacePattern(String str) throws EngineException {
      StringBuffer sb = new StringBuffer(str);
      Character currentChar = null;
      Character previousChar = null;
      for(int i=0; i< sb.length(); i++) {
         previousChar = currentChar;
         currentChar = new Character(sb.charAt(i));            
         if(previousChar != null) {
            // this only happens if a double wack is present E.g. \\
            if( (currentChar.charValue() == '\\') && (previousChar.charValue() == '\\') ) {
               // Clearing the current character makes the next one be read as having no
               // predecessor, so the surviving backslash cannot escape it; two backslashes
               // followed by * yield one backslash followed by %.
               currentChar = null;
               sb.deleteCharAt(i-1);
               i--;
            // is the current char escaped ?
            }else if(previousChar.charValue() == '\\') { 
               // was it a wack and then a non-escaped character
               if ( (currentChar.charValue() != '*') && (currentChar.charValue() != '?') ) {
                  throw new EngineException(ErrorMessages.makeInvalidPattern(str));
               }
               // just remove the wack and make it part of the literal string
               sb.deleteCharAt(i-1);
               // previousChar is cleared, but currentChar stays the literal * or ?, so the next
               // character sees it as its predecessor and is translated normally.
               previousChar = null;
               i--;
            }else if (currentChar.charValue() == '*') {
               sb.setCharAt(i, '%');                  
            }else if (currentChar.charValue() == '?') {
               sb.setCharAt(i, '_');                  
            }
         } else {
            // no previous character: the very first one, or one following an escaped wack
            if (currentChar.charValue() == '*') {
             sb.setCharAt(i, '%');                  
             }
            if (currentChar.charValue() == '?') {
             sb.setCharAt(i, '_');                  
            }
         }
      }    
      return sb.toString();
   }
   
   private DatabaseUtils() {
      super();
   }
}
