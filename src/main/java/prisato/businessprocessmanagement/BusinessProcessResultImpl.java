/*
 * Turns each row of a database result set into a business process element for the logged-in user.
 * The row supplies the flow chart name (column 1), two strings (columns 2 and 3), a key in column
 * 4 that the store uses to look up participants and the wait-for-all setting, and a deadline date
 * and status (columns 5 and 6). The base class drives the iteration and calls getNext for the
 * current row. next only casts the value that genericNext returns. The participant set is fixed
 * when the iterator is built and is reused for every row.
 */
package prisato.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.BusinessProcessElement;
import flux.bpm.BusinessProcessIterator;

import prisato.Master;
import prisato.ResultSetIterator;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.BusinessProcess;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BusinessProcessResultImpl extends ResultSetIterator implements BusinessProcessIterator {
    private Connection con;
    /**
     * Holds the caller's participant names plus the logged-in username. The store checks the
     * current user against this set for every row.
     */
    private Set participants = new HashSet();

    public BusinessProcessElement next() throws EngineException, RemoteException {
        return (BusinessProcessElement) this.genericNext();
    }

    protected String getInterfaceName() {
        return BusinessProcessIterator.class.getName();
    }

    protected String getMessageForValidNext() {
        return BusinessProcess.getNextElement();
    }

    protected Object getNext() throws SQLException, RemoteException, EngineException {
        // The same column-4 key feeds this lookup and the two lookups below, so all three describe
        // the same row.
        boolean isCurrentUserInParticipantList = this.master.getStore().isLoggedinUserInParticipants(this.con, this.rs.getLong(4), this.participants);
        boolean isCurrentUserRequiredToWork = isCurrentUserInParticipantList;
        boolean isPossibleWork = true;
        int getParticipantsCount = this.master.getStore().getParticipantsCount(this.con, this.rs.getLong(4));
        boolean isWaitForAll = this.master.getStore().isBusinessProcessTriggerWaitForAll(this.con, this.rs.getLong(4));
        if(isCurrentUserInParticipantList) {
            // Example: a participant in a three-person process that is not wait-for-all gets
            // possible work true but required false. With one participant, or with wait-for-all
            // set, required stays true.
            if(getParticipantsCount > 1 && isWaitForAll == false) isCurrentUserRequiredToWork = false;
        } else {
            // A user outside the participant list ends up with both flags false.
            isPossibleWork = false;
        }
        String flowChartName = this.rs.getString(1);
        Date deadlineDate = null;
        int deadlineStatus = 0;
        // When deadlines are disabled, columns 5 and 6 are never read, and the element gets a null
        // date and status 0.
        if(this.master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            deadlineDate =  this.rs.getTimestamp(5);
            deadlineStatus  = this.rs.getInt(6);
        }
        // Only the displayed name has its group name removed. The owner and template lookups use
        // the raw flow chart name from the row.
        return new BusinessProcessElementImpl(
                CommandUtil.removeGroupName(this.master,this.con,flowChartName),
                this.rs.getString(2),
                this.rs.getString(3),
                isCurrentUserRequiredToWork, 
                this.master.getStore().getOwners(this.con, flowChartName),
                this.master.getStore().getTemplateName(this.con, flowChartName),
                isPossibleWork, deadlineDate, deadlineStatus);
    }

    public BusinessProcessResultImpl(Master master, Connection con, ResultSet rs) throws SQLException {
        this(new HashSet(), master, con, rs);
    }

    public BusinessProcessResultImpl(Set participants, Master master, Connection con, ResultSet rs) throws SQLException {
        super(master, con, rs);
        this.con = con;
        // The names are copied into this object's own set, so adding the username on the next line
        // leaves the caller's set unchanged.
        this.participants.addAll(participants);
        this.participants.add(master.getEngine().getSubjectManager().getUsername());
    }
}
