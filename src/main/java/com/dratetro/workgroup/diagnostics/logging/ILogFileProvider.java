package com.dratetro.workgroup.diagnostics.logging;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Interface for requesting log files on the current machine.  All file
 * transfer methods have no return value and require a receiving
 * server on the destination machine.
 */
public interface ILogFileProvider extends Remote {

    /**
     * @return	Information on the available log files, one Object[]
     * 			per file.
     * @throws RemoteException
     * @throws IOException
     */
    Object[][] getLogFileList() throws RemoteException, IOException;

    /**
     * Transfer the given log file to the host specified in the InetSocketAddress
     * 
     * @param	strLogFilename		Name of a single uncompressed log file to request
     * @param	destAddr			Address of the remote server to receive the log file
     * 
     * @throws RemoteException
     * @throws IOException
     */
    void sendLogFile(String strLogFilename, InetSocketAddress destAddr) throws RemoteException, IOException;

    /**
     * Transfer all log files with modification dates in the given range to the host specified
     * in the InetSocketAddress.
     * 
     * @param	startDate		Earliest files modification date to request
     * @param	endDate			Latest files modification date to request 
     * @param	destAddr		Address of the remote server to receive the log files
     * 
     * @throws RemoteException
     * @throws IOException
     */
    void sendLogFileRange(Date startDate, Date endDate, InetSocketAddress destAddr) throws RemoteException, IOException;
}
