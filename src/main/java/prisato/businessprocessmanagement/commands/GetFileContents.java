/*
 * Reads the stored bytes of a business-process file variable outside a transaction. The
 * FileDataImpl comes from the first constructor argument. precondition requires it to reference a
 * user variable, and execute fetches the contents from the store for getContents to return.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.NontransactionalCommand;
import prisato.logging.messages.BusinessProcess;
import prisato.variables.businessprocessmanagement.FileDataImpl;

import java.rmi.RemoteException;

public class GetFileContents extends NontransactionalCommand {

    private final FileDataImpl data;
    private byte[] contents;

    protected void precondition() throws EngineException {
        // A file without a user variable is reported as unknown rather than looked up.
        if (data.userVariable == null) {
            throw new EngineException(ErrorMessages.makeUnknownFile());
        }
    }

    protected void execute(Logger log) throws EngineException {
        // If the store throws RemoteException, contents keeps its prior value, null on a new
        // command, and no error is raised.
        try {
            contents = master.getStore().getFileContents(data, log);
        } catch (RemoteException re) {
            // ignore
        }
    }

    /**
     * Empty, so enabling security checks adds no permission check for this command.
     */
    protected void performSecurityChecks() {
    }

    public byte[] getContents() {
        return contents;
    }

    /**
     * Constructor for GetFileContents.
     */
    public GetFileContents(Master master, Object[] args) {
        super(
            master,
            "flux.businessprocessmanagement.BusinessProcessAdministrator.getFileContents",
            new Class[] { flux.bpm.FileData.class },
            args,
            byte[].class,
            BusinessProcess.getFileNdc(),
            false);
        // args must hold a FileDataImpl at index 0; any other type fails the cast with
        // ClassCastException.
        data = (FileDataImpl) args[0];
    }

}
