/*
 * Read-only description of one business process trigger as listed for a user: its flow chart,
 * trigger name, claimer, owners, template and deadline state. Identity rests on the flow chart
 * name and trigger name alone. Two elements for the same trigger with different claimers or
 * deadlines are therefore equal and hash alike.
 */
package prisato.businessprocessmanagement;

import flux.bpm.BusinessProcessElement;

import java.util.Date;
import java.util.SortedSet;

public class BusinessProcessElementImpl implements BusinessProcessElement {
    private final String flowChartName;
    private final String businessProcessTriggerName;
    private final String claimer;
    private final boolean isCurrentUserRequiredToWork;
    private final SortedSet owners;
	private final String templateName;
	private final boolean isPossibleWork;
    private final Date deadlineDate;
    /**
     * This is an encoded state: 1 means within the deadline window, 2 means the deadline is
     * exceeded, and any other value means neither.
     */
    private final int deadlineStatus;

    public String getFlowChartName() {
        return flowChartName;
    }

	public boolean isPossibleWork() {
		return isPossibleWork;
	}

	public SortedSet getOwners() {
		return owners;
    }

	public String getTemplateName() {
		return templateName;
	}

	public boolean isDeadlineExceeded() {
        return deadlineStatus==2;
    }

    public String getBusinessProcessTriggerName() {
        return businessProcessTriggerName;
    }

    public String getClaimer() {
        return claimer;
    }

    /**
     * @return Returns null if no deadline is set for this BPT
     */
    public Date getDeadline() {
        return deadlineDate;
    }

    public boolean isRequiredWork() {
        return isCurrentUserRequiredToWork;
    }

    public boolean isWithinDeadlineWindow() {
        return deadlineStatus==1;
    }

	/**
	 * Both name fields are dereferenced on this side, so they are expected to be non-null. The
	 * other fields play no part in equality.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BusinessProcessElementImpl)) {
			return false;
		}

		final BusinessProcessElementImpl businessProcessElement = (BusinessProcessElementImpl) o;

		if (!businessProcessTriggerName.equals(businessProcessElement.businessProcessTriggerName)) {
			return false;
		}
		if (!flowChartName.equals(businessProcessElement.flowChartName)) {
			return false;
		}

		return true;
	}

	/**
	 * Combines the same two fields as equals, as hash(flowChartName) * 29 + hash(triggerName).
	 * This keeps it consistent with equals, so elements work as HashSet members and HashMap keys.
	 */
	public int hashCode() {
		int result;
		result = flowChartName.hashCode();
		result = 29 * result + businessProcessTriggerName.hashCode();
		return result;
	}

	public String toString() {
		return "FlowChart: " + flowChartName + ", BusinessProcessTrigger: " + businessProcessTriggerName;
	}

	/**
	 * Short form for elements without extra detail: owners, template and deadline are null,
	 * isPossibleWork is false, and deadline status is 0. Status 0 reports neither within window
	 * nor exceeded.
	 */
	public BusinessProcessElementImpl(String flowChartName, String businessProcessTriggerName, String claimer, boolean isCurrentUserRequiredToWork) {
        this(flowChartName, businessProcessTriggerName, claimer, isCurrentUserRequiredToWork, null, null, false, null, 0);
	}

    public BusinessProcessElementImpl(String flowChartName, String businessProcessTriggerName, String claimer, boolean isCurrentUserRequiredToWork, SortedSet stakeholders, String templateName, boolean isPossibleWork, Date deadline, int deadlineStatus) {
        this.flowChartName=flowChartName;
        this.businessProcessTriggerName=businessProcessTriggerName;
        this.claimer=claimer;
        this.isCurrentUserRequiredToWork=isCurrentUserRequiredToWork;
        // The stakeholders argument is stored as the owners that getOwners returns.
        this.owners=stakeholders;
        this.templateName=templateName;
        this.isPossibleWork=isPossibleWork;
        this.deadlineDate=deadline;
        this.deadlineStatus=deadlineStatus;
	}
}
