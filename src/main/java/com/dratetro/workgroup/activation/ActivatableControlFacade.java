package com.dratetro.workgroup.activation;

import com.dratetro.workgroup.activation.macos.DaemonControlManager;
import com.dratetro.workgroup.activation.windows.ServiceControlManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivatableControlFacade
{

    /**
     * A class that divides activatables between extant and non-extant on the current system.
     */
    public static class SegregatedActivatables
    {
        private final List<IActivatable> m_extant = new ArrayList<IActivatable>();
        private final List<IActivatable> m_nonExtant = new ArrayList<IActivatable>();
        
        /**
         * Add an activatable that is known to exist.
         * @param activatable The activatable to add.
         */
        public void addExtant(IActivatable   activatable )
        {
            m_extant.add(activatable);
        }
        
        /**
         * Add an activatable that is known to not exist.
         * @param activatable The activatable to add.
         */
        public void addNonExtant(IActivatable   activatable )
        {
            m_nonExtant.add(activatable);
        }
        
        /**
         * Retreive a list of activatables known to exist.
         * @return The list of activatables.
         */
        public List<IActivatable> getExtant()
        {
            // Returns a copy so callers cannot change the stored lists.
            return new ArrayList<IActivatable>(m_extant);
        }
        
        /**
         * Retrive a list of activatables known to not exist.
         * @return The list of activatables.
         */
        public List<IActivatable> getNonExtant()
        {
            return new ArrayList<IActivatable>(m_nonExtant);
        }
    };
    
    static private final Logger s_logger = Logger.getLogger(ActivatableControlFacade.class.getName());

    /**
     * Gets all the Avid services on this machine.
     * @return The entire list of Avid services on this machine.
     * @throws ActivationException Thrown if all the services could not be found.
     */
    public List<IActivatable> getSystemActivatables() throws ActivationException
    {
        List<IActivatable> rv = new ArrayList<IActivatable>();
		// Both checks are independent; on any other system the result is an empty list.
		if(isWindows())
		{
            rv.addAll(ServiceControlManager.getInstance().getSystemActivatables());
		}
		if(isMac())
		{
			rv.addAll(DaemonControlManager.getInstance().getSystemActivatables());
		}
        return rv;
    }
    
    /**
     * Resolve any issues with the given activatables that could not be read
     * correctly from the system. Only has an effect on Windows.
     */
	public void cleanUpActivatables(List<IActivatable> badActivatables)
	{
		if(isWindows())
		{
		    ServiceControlManager.cleanupAvidWindowsRegistry(badActivatables);
		}
	}

	/**
	 * Off Windows this always returns an empty list.
	 */
	public List<String> getActivatableNames(List<IActivatable> activatables)
	{
		if(isWindows())
		{
			return ServiceControlManager.getActivatableNames(activatables);
		}
		else
		{
			return new ArrayList<String>();
		}
	}
    
	/**
     * Gets all the Avid services on this machine, divided into the ones that
     * exist and the ones that do not.
     * @return The Avid services on this machine, segregated.
     * @throws ActivationException Thrown if all the services could not be found.
     */
	public SegregatedActivatables getSystemActivatablesSegregated() throws ActivationException
	{
        List<IActivatable> allActivatables = getSystemActivatables();
        SegregatedActivatables segRet = new SegregatedActivatables();
        for(IActivatable   activatable : allActivatables)
        {
            try
            {
                // Only called to probe existence; the returned start type is discarded.
                activatable.getStartType();
                segRet.addExtant(activatable);
            } catch (ActivationException e)
            {
                // thrown when the activatable does not exist
                segRet.addNonExtant(activatable);
            }
        }
        return segRet;
	}
    
    /**
     * Gets a list of activatables whose can be started
     * given a list of activatables to start. The returned list will
     * be ordered so that activatables are started AFTER their 
     * dependencies have been started. Any activatables that are already running or 
     * have a starttype of DISABLED will not be included in the returned list.
     * @param activatables
     * @return The order in which activatables should be started.
     * @throws ActivationException
     */
	public  List<IActivatable> getActivatablesToStart(Collection<IActivatable> activatables) throws ActivationException
    {
        // When we start an activatable, everything it depends upon must be started BEFORE it
        IActivatableRelation relationStartBefore = new IActivatableRelation()
        {
            public List<IActivatable> getActivatables(IActivatable activatable)
                    throws ActivationException
            {
                return activatable.getDependencies();
            }
        };

        IActivatableTest testIsStartable = new IActivatableTest()
        {
            public boolean satisfied(IActivatable activatable)
                    throws ActivationException
            {
                // Only the exact active status counts as running; starting or stopping
                // activatables are still treated as startable.
                boolean isActive = activatable.getStatus().getStatusType().equals(ActivatableStatusType.active);
                boolean isEnabled = activatable.getStartType().isEnabled();
                return isEnabled && !isActive;
            }
        };

        // The sort emits dependents before dependencies, so reversing puts dependencies first for
        // starting.
        return getReverseTopologicalSort(activatables, relationStartBefore,
                testIsStartable);
    }
    
    /**
     * Gets a list of activatables whose can be stopped
     * given a list of activatables to stop. The returned list will
     * be ordered so that activatables are stopped BEFORE their 
     * dependencies.
     * @param activatables
     * @return The order in which activatables should be stopped.
     * @throws ActivationException
     */
	public List<IActivatable> getActivatablesToStop(Collection<IActivatable> activatables) throws ActivationException
    {
        // When we stop an activatable, everything depending on it must be stopped BEFORE it
        IActivatableRelation relationStopBefore = new IActivatableRelation()
        {
            public List<IActivatable> getActivatables(IActivatable activatable)
                    throws ActivationException
            {
                return activatable.getDependents();
            }
        };

        IActivatableTest testIsRunning = new IActivatableTest()
        {
            public boolean satisfied(IActivatable activatable)
                    throws ActivationException
            {
                // Starting and stopping count as running so they are included in the stop order;
                // other and inactive are left out.
                boolean rv = false;
                ActivatableStatusType statusType = activatable.getStatus().getStatusType();
                switch(statusType.getValue())
                {
                case ActivatableStatusType.STARTING:
                case ActivatableStatusType.ACTIVE:
                case ActivatableStatusType.STOPPING:
                	rv = true;
                    break;
                case ActivatableStatusType.OTHER:
                case ActivatableStatusType.INACTIVE:
                default:
                	rv = false;
                    break;
                }
                return rv;
            }
        };

        // Reversed so each activatable's dependents come before it in the stop order.
        return getReverseTopologicalSort(activatables, relationStopBefore,
                testIsRunning);
    }
    
	private interface IActivatableRelation
	{
	    List<IActivatable> getActivatables(IActivatable activatable) throws ActivationException;
	}
	
	private interface IActivatableTest
	{
	    boolean satisfied(IActivatable activatable) throws ActivationException;
	}
	
	/**
	 * Returns a mutable list the caller owns.
	 */
	private LinkedList<IActivatable> getReverseTopologicalSort(Collection<IActivatable> activatables, IActivatableRelation relation, IActivatableTest test) throws ActivationException
	{
		LinkedList<IActivatable> rv = getTopologicalSort(activatables, relation, test);
		Collections.reverse(rv);
		return rv;
	}
	
	/**
	 * Iterative depth-first sort: an item is prepended only after all satisfied items reached
	 * through the relation are prepended, so each item ends up ahead of its related items. An item
	 * failing the test is dropped but not marked visited, so it is tested again if reached another
	 * way; related items of a dropped item are not followed from it. Cycles are not detected.
	 */
	private LinkedList<IActivatable> getTopologicalSort(Collection<IActivatable> activatables, IActivatableRelation relation, IActivatableTest test) throws ActivationException
	{
	    LinkedList<IActivatable> rv = new LinkedList<IActivatable>();
	    
	    // activatables that have already been placed in the result
	    Set<IActivatable> hashVisited = new HashSet<IActivatable>();
	   
	    
	    for(IActivatable acti : activatables)
	    {
	        // a simulation of the recursive call stack is done instead of
	        // actual recursive calls
	        class StackFrame
	        {
	            IActivatable m_activatable;
	            boolean m_active = false;
	            
	            StackFrame(IActivatable activatable)
	            {
	                m_activatable = activatable;
	            }
	        }
	        LinkedList<StackFrame> stack = new LinkedList<StackFrame>();
	        
	        // push initial frame onto the stack
	        stack.addFirst(new StackFrame(acti));
	        
	        // A frame is seen twice: first to test it and push its related items, then, marked
	        // active, to emit it.
	        while(0 < stack.size())
	        {
	            StackFrame stackFrame = stack.getFirst();
	            IActivatable  acti2 = stackFrame.m_activatable;
                if(stackFrame.m_active)
	            {
	                // Marking visited at emit time keeps duplicates out when the same item is
	                // reached by several paths.
	                hashVisited.add(acti2);
	                rv.addFirst(acti2);
	                //
	                // we are done with this frame, the pop operation is a 
	                // simulation of the return from the visit() call in a 
	                // recursive algorithm implementation
                    //
	                stack.removeFirst();
	            }
	            else if(hashVisited.contains(acti2))
	            {
	                stack.removeFirst();
	            }
	            else
	            {
	                boolean satisfied = false;
	                try
	                {
	                    satisfied = test.satisfied(acti2);
	                } catch (ActivationException ae)
	                {
	                    // an activatable that cannot be tested is treated as
	                    // not satisfying the test
	                    satisfied = false;
	                    // The message speaks of starting even when this sort is used for stopping.
	                    s_logger.log(Level.WARNING,"Could not start Framework Service.", ae);
	                }
    		        if(satisfied)
    		        {
    	                stackFrame.m_active = true;
    	                
                        // An exception from the relation is not caught and aborts the whole sort.
                        List<IActivatable> dependencies = relation.getActivatables(acti2);
                        for(IActivatable activatable : dependencies)
    		            {
                            // Pushed on top, so these are handled before the current frame is
                            // revisited and emitted.
                            stack.addFirst(new StackFrame(activatable));
    		            }
    		        }
	                else
	                {
	                    //
	                    // pop the frame and eliminate this activatable from
	                    // further consideration
	                    //
	                    stack.removeFirst();
	                }
	            }
	        }
	    }
	    return rv;
	}

	private boolean isWindows()
	{
		// Throws NullPointerException if os.name is unset.
		return System.getProperty("os.name").startsWith("Windows");
	}
	
	private boolean isMac()
	{
		// Exact, case-sensitive match, unlike MachineDependantApi's lower-cased prefix test.
		return System.getProperty("os.name").equals("Mac OS X");
	}
 
}
