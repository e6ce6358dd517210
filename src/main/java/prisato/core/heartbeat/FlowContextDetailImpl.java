/*
 * Holds an immutable snapshot of one flow context's details and defines equality, hashing and
 * ordering over its execution time, flow chart name and id. The other fields are carried along but
 * play no part in any comparison.
 */
package prisato.core.heartbeat;

import flux.SubState;
import flux.SuperState;
import flux.audittrail.status.FlowContextDetails;

public class FlowContextDetailImpl implements FlowContextDetails
{
    private final int effectivePriority;

    private final String flowChartName;

    private final long id;

    private final String name;

    private final int priority;

    private final String seal;

    private final SubState subState;

    private final SuperState superState;

    private final long executionTime;

    public long getExecutionTime()
    {
        return executionTime;
    }

    public int getEffectivePriority()
    {
        return effectivePriority;
    }

    public String getFlowChartName()
    {
        return flowChartName;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getSeal()
    {
        return seal;
    }

    public SubState getSubState()
    {
        return subState;
    }

    public SuperState getSuperState()
    {
        return superState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object object )
    {
        if( this == object )
            return true;
        // Null and any other type are unequal, while subclasses still pass this check.
        if( object instanceof FlowContextDetailImpl == false )
            return false;
        FlowContextDetailImpl flowContextDetail = (FlowContextDetailImpl) object;
        if( executionTime != flowContextDetail.executionTime )
            return false;
        if( id != flowContextDetail.id )
            return false;
        // flowChartName must be non-null here, in hashCode and in compareTo, or a
        // NullPointerException follows.
        if( flowChartName.equals( flowContextDetail.flowChartName ) == false )
            return false;

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal objects hash equally. Each
        // long is folded to an int by xoring its two halves; for example, id 5 contributes 5.
        int result = flowChartName.hashCode();
        result = 29 * result + (int) (id ^ (id >>> 32));
        result = 29 * result + (int) (executionTime ^ (executionTime >>> 32));
        return result;
    }

    /**
     * Orders by execution time, then by flow chart name ignoring case, then by id. Unlike equals,
     * names that differ only in case fall through to the id. An argument of any other class throws
     * ClassCastException.
     */
    public int compareTo( Object o )
    {
        FlowContextDetailImpl other = (FlowContextDetailImpl) o;
        if( executionTime < other.executionTime )
            return -1;
        if( executionTime > other.executionTime )
            return 1;
        int name = flowChartName.compareToIgnoreCase( other.flowChartName );
        if( name != 0 )
            return name;
        if( id < other.id )
            return -1;
        if( id > other.id )
            return 1;
        return 0;
    }

    /**
     * @param flowChartName
     * @param name
     * @param id
     * @param effectivePriority
     * @param priority
     * @param seal
     * @param subState
     * @param superState
     * @param executionTime
     */
    public FlowContextDetailImpl(

    String flowChartName,

    String name,

    long id,

    int effectivePriority,

    int priority,

    String seal,

    SubState subState,

    SuperState superState,

    long executionTime

    )
    {
        // Arguments are stored as given, with no checks; the parameter order differs from the
        // field order.
        this.effectivePriority = effectivePriority;
        this.flowChartName = flowChartName;
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.seal = seal;
        this.subState = subState;
        this.superState = superState;
        this.executionTime = executionTime;
    }

}
