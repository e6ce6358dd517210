package com.dratetro.workgroup.license.service.consumer.remoting.command;

import com.dratetro.workgroup.license.service.common.LicenseToken;
import com.dratetro.workgroup.remoting.command.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the license service to grant, renew or (for tokens marked for delete) release the
 * licenses the tokens describe. The service answers with the list of tokens, their granted flag
 * and status set.
 */
public class LicenseRequestCommand extends AbstractCommand
{
	private static final long serialVersionUID = 256L;

	private final List<LicenseToken> m_tokenList;

	/**
	 * @param tokenList the license specifications; copied, so later changes to the list are
	 *          not sent.
	 */
	public LicenseRequestCommand( List<LicenseToken> tokenList )
	{
		super( null );
		// A shallow copy: later changes to the list are not sent, but changes to the tokens
		// themselves still are.
		m_tokenList = new ArrayList<LicenseToken>( tokenList );
	}

	/**
	 * @return the license specifications of the request.
	 */
	public List<LicenseToken> getTokenList()
	{
		// Returns the internal copy itself, not a new one; changes through it alter the request.
		return m_tokenList;
	}

	@Override
	protected String toStringDetails()
	{
		return super.toStringDetails() + ",tokenList=" + m_tokenList;
	}
}
