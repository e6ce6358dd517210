/*
 * Hands a business process trigger from one thread to another under this object's monitor, along
 * with the flow chart and user details of the request. setReady releases a thread in
 * waitUntilReady, and setBpt releases a thread in getBpt; notify wakes a single waiter.
 */
package prisato.businessprocessmanagement;

import flux.bpm.BusinessProcessTrigger;

import java.io.Serializable;
import java.util.Set;

/**
 * implements join semantics for confirmWithJoin
 *
 */
public class BPTJoinResult implements Serializable {
	private BusinessProcessTrigger bpt;
	private boolean isSet = false;
	private String flowChartName;
	private String flowChartNameWithGroup;
	private String username;
	private Set userRoles;
	private boolean ready;

	public String getUsername() {
		return username;
	}

	public Set getUserRoles() {
		return userRoles;
	}

	public String getFlowChartName() {
		return flowChartName;
	}

	public String getFlowChartNameWithGroup() {
		return flowChartNameWithGroup;
	}

	/**
	 * With join, waits in up to five one-second slices for setBpt. The isSet flag, not a null
	 * check, ends the wait, so an explicitly set null trigger still returns at once; on timeout it
	 * returns the current value, which is null if never set.
	 */
	public synchronized BusinessProcessTrigger getBpt(boolean join) {
		if (join) {
			int count = 0;
			while (!isSet && count < 5) {
				try {
					wait(1000);
					count++;
				}
				catch (InterruptedException e) {
				}
			}
		}
		return bpt;
	}

	public synchronized void setBpt(BusinessProcessTrigger bpt) {
		this.bpt = bpt;
		isSet = true;
		notify();
	}

	public synchronized void setReady() {
		ready = true;
		notify();
	}

	/**
	 * Gives up after thirty 100 ms waits, about three seconds, and returns silently whether or not
	 * setReady was called.
	 */
	public synchronized void waitUntilReady() {
		int count = 0;
		while (!ready && count < 30) {
			try {
				wait(100);
				count++;
			}
			catch (InterruptedException e) {
			}
		}
	}

	public BPTJoinResult(String flowChartName, String flowChartNameWithGroup, String username, Set userRoles) {
		this.flowChartName = flowChartName;
		this.flowChartNameWithGroup = flowChartNameWithGroup;
		this.username = username;
		this.userRoles = userRoles;
	}
}
