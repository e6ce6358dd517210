/*
 * Base for services in a redundancy set that run commands and need to know whether they are the
 * primary. The constructor registers an inner listener with the inherited election machinery. That
 * listener turns election progress and results into calls on three abstract hooks that subclasses
 * implement: electionStarted when polling begins, elected when a candidacy is won, and unelected
 * when either a candidate or a primary loses.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.redundancy.election.ElectionResult;
import com.dratetro.workgroup.redundancy.election.ElectionState;
import com.dratetro.workgroup.remoting.IElectionResultsListener;
import com.dratetro.workgroup.remoting.IOuterProxyFactory;
import com.dratetro.workgroup.remoting.RedundantAbstractServiceImpl;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;

import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

public abstract class RedundantAbstractCommandableService extends RedundantAbstractServiceImpl implements ICommandable
{
    private static final Logger s_logger = Logger
            .getLogger(RedundantAbstractCommandableService.class.getPackage().getName());

    protected static final int NORMAL_ELECTION_WEIGHT = 10;
    protected static final int UNELECTABLE_ELECTION_WEIGHT = 0;  
    
    private class ElectionResultsListener implements IElectionResultsListener
    {
        public void electionProgress(ElectionState electionState)
        {
            // Only the POLLING state triggers a hook; every other progress state is ignored.
            if (electionState == ElectionState.POLLING)
            {
                // The qualified super call reaches the outer service's inherited
                // getRedundancySetName from inside this inner class.
                s_logger.fine("Election started for RedundancySet: "
                        + RedundantAbstractCommandableService.super.getRedundancySetName());
                electionStarted();
            }
        }

        public void electionResult(ElectionResult electionResult)
        {
            // A lost candidacy and a lost primacy both map to unelected; any other result value
            // falls to default and calls no hook.
            switch (electionResult.getValue())
            {
            case ElectionResult.CANDIDATE_LOST_VALUE:
            case ElectionResult.PRIMARY_LOST_VALUE:
                s_logger
                        .fine("NOT Elected as Primary service in RedundancySet: "
                                + RedundantAbstractCommandableService.super
                                        .getRedundancySetName());
                unelected();

                break;
            case ElectionResult.CANDIDATE_WON_VALUE:
                s_logger.fine("Elected as Primary service in RedundancySet: "
                        + RedundantAbstractCommandableService.super.getRedundancySetName());
                elected();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Created during field initialization, before the constructor body runs, so it already exists
     * when the constructor registers it.
     */
    private final ElectionResultsListener m_electionResultsListener = new ElectionResultsListener();

    protected abstract void elected();

    protected abstract void unelected();

    protected abstract void electionStarted();

    public RedundantAbstractCommandableService(ServiceConfigurationParameters configParam,
            IOuterProxyFactory outerProxyFactory) throws ConfigurationException
    {
        super(configParam, outerProxyFactory);

        super.addElectionResultsListener(m_electionResultsListener);
    }
}
