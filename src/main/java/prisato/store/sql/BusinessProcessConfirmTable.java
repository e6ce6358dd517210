/*
 * Records, for each business-process trigger variable, its participants and their confirmation
 * state: a NULL confirmation type marks a participant who has confirmed, and APPROVER_ROLE marks
 * one who is still an approver, with a flag for external participants. Inserts and deletes are
 * built as Statements, which insert also executes. The two finders read rows back, either
 * collecting confirmed names or sorting every row into the caller's approver, external-approver
 * and confirmed collections.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.ErrorMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BusinessProcessConfirmTable extends Table {
    public final Column bpTriggerVariable;
    public final Column participant;
    public final Column confirmationType;
    public final Column externalParticipant;
    /**
     * Confirmed is represented by null, so it is stored as SQL NULL in CONFIRMATION_TYPE, and
     * readers treat a NULL type as confirmed.
     */
    public static final String CONFIRMED = null;
    public static final String APPROVER_ROLE = "APPROVER_ROLE";

    public void insert(Connection con, long pk, long bpVar, String participant, String type, boolean isExternalParticipant) throws SQLException {
        getInsertStatement(pk, bpVar, participant, type, isExternalParticipant).execute(con);
    }

    public Statement getInsertStatement(long pk, long bpVar, String participant, String type, boolean isExternalParticipant) throws SQLException {
        Statement s = new Statement(dbInfo, "INSERT INTO " + toString() + " (" + this.pk + "," + bpTriggerVariable + "," + this.participant + ", " + confirmationType + ", " + externalParticipant + ") VALUES (?,?,?,?,?)");
        s.setLong(1, pk);
        s.setLong(2, bpVar);
        s.setString(3, participant);

        // Because CONFIRMED is null, this reference test is a null check. setObject with
        // Types.VARCHAR binds a typed NULL. Any other string must equal "APPROVER_ROLE" exactly or
        // an IllegalArgumentException is thrown, although findByBPVariable compares it ignoring
        // case.
        if (type == CONFIRMED) {
            s.setObject(4, type, Types.VARCHAR);
        }
        else {
            if (type.equals(APPROVER_ROLE)) {
                s.setString(4, type);
            }
            else {
                throw new IllegalArgumentException(ErrorMessages.makeInvalidConfirmationType(type));
            }
        }
        s.setBoolean(5, isExternalParticipant);
        return s;
    }

    /**
     * Returns the names of participants who have confirmed for the variable; a Set collapses
     * duplicate rows for the same participant.
     */
    public Set findByBpVariableAndNullRole(Connection con, long bpVar) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + participant + " FROM " + this + " WHERE " + bpTriggerVariable + " = ? AND " + confirmationType + " IS NULL");
        ps.setLong(1, bpVar);
        ResultSet rs = ps.executeQuery();
        Set set = new HashSet();
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        ps.close();
        return set;
    }

    /**
     * The query comes from the store and must return participant, confirmation type and the
     * external flag as columns 1 to 3. Results are added to the caller's collections: a NULL type
     * goes to alreadyConfirmed, an approver goes to participants or externalParticipants by the
     * flag, and other types are skipped.
     */
    public void findByBPVariable(Connection con, long bpt_fk, List participants, List externalParticipants, Set alreadyConfirmed, SqlStore store) throws SQLException {
        PreparedStatement ps = con.prepareStatement(store.makeSelectParticipantsOfBpTrigger());
        ps.setLong(1, bpt_fk);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String current = rs.getString(1);   
            String type = rs.getString(2);
            boolean isExternalParticipant = rs.getBoolean(3);   
            
            if (type == null) {
                alreadyConfirmed.add(current);
            }
            else if (type.equalsIgnoreCase(APPROVER_ROLE)) {
                if (!isExternalParticipant) {
                    participants.add(current);
                }
                else {
                    externalParticipants.add(current);
                }
            }
    
        }
        ps.close();   
    }

    /**
     * Removes every confirmation row of the variable; the Statement is returned for the caller to
     * run.
     */
    public Statement getDeleteByBpVariableStatement(long bpVar) throws SQLException {
        Statement s = new Statement(dbInfo, "DELETE FROM " + this + " WHERE " + this.bpTriggerVariable + " = ?");
        s.setLong(1, bpVar);
        return s;
    }

    /**
     * Only CONFIRMATION_TYPE gets no NOT_NULL validator, because NULL is how a confirmation is
     * stored.
     */
    public BusinessProcessConfirmTable(DatabaseInfo dbInfo, String prefix, Logger log) {
        super(dbInfo, "BIZ_PROC_CONF", prefix, log);
        bpTriggerVariable = makeColumn(dbInfo, "BIZ_PROCESS_T", Types.BIGINT, TableValidator.NOT_NULL, log);
        participant = makeColumn(dbInfo, "PARTICIPANT", Types.VARCHAR, TableValidator.NOT_NULL, log);
        confirmationType = makeColumn(dbInfo, "CONFIRMATION_TYPE", Types.VARCHAR, null, log);
        externalParticipant = makeColumn(dbInfo, "EXT_PARTICIPANT", Types.BIT, TableValidator.NOT_NULL, log);
    }
}
