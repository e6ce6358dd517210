/*
 * Describes the user-to-role link table and builds its insert and delete statements. None of the
 * methods run SQL themselves; each adds one Statement to the given DatabaseScript.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Types;

public class UserRoleTable extends Table {
  public static final String TABLE_NAME = "USER_ROLE_REL";
  public static final String userPkColumnName = "FK_USER_PK";
  public static final String rolePkColumnName = "FK_ROLE_PK";

  public final Column userPk, rolePk;

  public void addUserToRole(DatabaseScript script, long pk, long userPk,
                            long rolePk) {

    // Parameters 1 to 3 are bound as row key, user key and role key, so they must match the
    // placeholder order of the SQL from makeInsertIntoTableSql.
    Statement s = new Statement(dbInfo, makeInsertIntoTableSql());
    s.setLong(1, pk);
    s.setLong(2, userPk);
    s.setLong(3, rolePk);

    script.add(s);
  }

  public void remove(DatabaseScript script, int type, long pk) {
    String sql = null;

    // type 0 removes by user, anything else by role
    if (type == 0) {
      sql = "DELETE FROM " +this +" WHERE " +userPk + " = ?";
    } else {
      sql = "DELETE FROM " +this +" WHERE " +rolePk + " = ?";
    }

    Statement s = new Statement(dbInfo, sql);
    s.setLong(1, pk);

    script.add(s);
  }

  public void removeUserFromRole(DatabaseScript script, long userPk,
                                 long rolePk) {

    // Removes only the rows linking this exact user to this exact role.
    String sql = "DELETE FROM " +this +" WHERE " +this.userPk + " = ?" +
                 " AND " + this.rolePk +" = ?";
    Statement s = new Statement(dbInfo, sql);
    s.setLong(1, userPk);
    s.setLong(2, rolePk);

    script.add(s);
  }

  public void removeAll(DatabaseScript script) {
    // No WHERE clause: every link for every user and role is deleted when the script runs.
    Statement s = new Statement(dbInfo, new StringBuffer("DELETE FROM " +this)
       .toString());
    script.add(s);
  }

  public UserRoleTable(DatabaseInfo dbInfo, String prefix, Logger log) {
    super(dbInfo, TABLE_NAME, prefix, log);

    userPk = makeColumn(dbInfo, userPkColumnName, Types.BIGINT,
                        TableValidator.NOT_NULL, log);
    rolePk = makeColumn(dbInfo, rolePkColumnName, Types.BIGINT,
                        TableValidator.NOT_NULL, log);
  }
}
