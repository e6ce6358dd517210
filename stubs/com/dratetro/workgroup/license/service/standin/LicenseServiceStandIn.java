/*
 * Stand-in for the workgroup license server, a host that cannot be had. It is a Jini service of
 * this project's kind (AbstractCommandableService, registered in the lookup service) whose proxy
 * is an IAsyncLicenseService, so the project's LicenseServiceClient finds it and sends it
 * LicenseRequestCommands. It grants nothing: every token of every request comes back not granted,
 * with status NOT_AVAILABLE.
 *
 * Start: java ... com.dratetro.workgroup.license.service.standin.LicenseServiceStandIn <workgroup>
 * after SetLookupServiceLocators has stored the lookup service locators of the workgroup.
 */
package com.dratetro.workgroup.license.service.standin;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.dratetro.workgroup.license.service.common.LicenseStatus;
import com.dratetro.workgroup.license.service.common.LicenseToken;
import com.dratetro.workgroup.license.service.consumer.IAsyncLicenseService;
import com.dratetro.workgroup.license.service.consumer.remoting.command.LicenseRequestCommand;
import com.dratetro.workgroup.remoting.RemotingSetup;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.command.AbstractCommandableProxy;
import com.dratetro.workgroup.remoting.command.AbstractCommandableService;
import com.dratetro.workgroup.remoting.command.CommandException;
import com.dratetro.workgroup.remoting.command.ICommand;
import com.dratetro.workgroup.remoting.command.ICommandable;

import net.jini.config.ConfigurationException;

/**
 * License service that refuses every license request.
 */
public class LicenseServiceStandIn extends AbstractCommandableService
{
	/**
	 * The proxy clients get from the lookup service.
	 */
	public static class Proxy extends AbstractCommandableProxy implements IAsyncLicenseService
	{
		private static final long serialVersionUID = 1L;

		Proxy(ICommandable remote)
		{
			super(remote);
		}
	}

	public LicenseServiceStandIn() throws ConfigurationException
	{
		super(new ServiceConfigurationParameters(), (inner, config) -> new Proxy((ICommandable) inner));
	}

	/**
	 * Answers a license request with its tokens, none granted.
	 */
	public Object runCommand(ICommand command) throws RemoteException, CommandException
	{
		if (!(command instanceof LicenseRequestCommand))
		{
			throw new CommandException("Unsupported command " + command);
		}
		List<LicenseToken> refused = new ArrayList<LicenseToken>();
		for (LicenseToken token : ((LicenseRequestCommand) command).getTokenList())
		{
			token.setGranted(false);
			token.setStatus(LicenseStatus.NOT_AVAILABLE);
			refused.add(token);
		}
		return refused;
	}

	/**
	 * Registers the stand-in in the lookup services of the given workgroup and runs until stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("Usage: LicenseServiceStandIn <workgroup>");
			System.exit(1);
		}
		RemotingSetup.getInstance().setGroup(args[0]).install();
		LicenseServiceStandIn service = new LicenseServiceStandIn();
		service.register();
		System.out.println("License service stand-in registered in workgroup '" + args[0] + "'.");
		Thread.sleep(Long.MAX_VALUE);
	}
}
