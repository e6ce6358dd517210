package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.redundancy.election.ElectionResult;
import com.dratetro.workgroup.redundancy.election.ElectionState;

/**
 * Interface implemented by listeners to get notified of election progress
 * and when an election result has been determined.
 * 
 */
public interface IElectionResultsListener {

    /**
     * Called while an election is in progress.
     * 
     * @param electionState
     */
    void electionProgress(ElectionState electionState);

    /**
     * Called when an election has been completed.
     * 
     * @param result The election result.
     */
    void electionResult(ElectionResult result);
}
