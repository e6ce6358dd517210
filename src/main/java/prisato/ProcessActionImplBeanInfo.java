package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Process Action" type, ProcessActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class ProcessActionImplBeanInfo extends ActionImplBeanInfo {

	public ProcessActionImplBeanInfo() {
		bd = new BeanDescriptor(ProcessActionImpl.class);
		bd.setDisplayName("Process Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Descriptors go in alphabetical order of property name after ActionImpl's. A new one
			// keeps that order by where it is placed here.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("actualCommand", "actualCommand", "prisato.ProcessActionImpl",
					"getActualCommand", false));

			descriptors.add(makePropertyDescriptor
				("agentPool", "agentPool", "prisato.ProcessActionImpl", "getAgentPool", false));

			// Its getter uses the is form, so the is name must be given here and not a get name.
			descriptors.add(makePropertyDescriptor
				("appendToOutputFile", "appendToOutputFile", "prisato.ProcessActionImpl",
					"isAppendToOutputFile", false));

			descriptors.add(makePropertyDescriptor
				("arguments", "arguments", "prisato.ProcessActionImpl", "getArguments", false));

			descriptors.add(makePropertyDescriptor
				("asynchronous", "asynchronous", "prisato.ProcessActionImpl",
					"getAsynchronous", false));

			descriptors.add(makePropertyDescriptor
				("command", "command", "prisato.ProcessActionImpl", "getCommand", false));

			descriptors.add(makePropertyDescriptor
				("commandProperties", "commandProperties", "prisato.ProcessActionImpl",
					"getCommandProperties", false));

			descriptors.add(makePropertyDescriptor
				("destroyOnInterrupt", "destroyOnInterrupt", "prisato.ProcessActionImpl",
					"getDestroyOnInterrupt", false));

			descriptors.add(makePropertyDescriptor
				("destroyOnSignal", "destroyOnSignal", "prisato.ProcessActionImpl",
					"getDestroyOnSignal", false));

			descriptors.add(makePropertyDescriptor
				("destroyOnTimeout", "destroyOnTimeout", "prisato.ProcessActionImpl",
					"getDestroyOnTimeout", false));

			// The three destroyedDueTo flags are read through is getters, unlike the destroyOn
			// settings above, which use get getters.
			descriptors.add(makePropertyDescriptor
				("destroyedDueToInterrupt", "destroyedDueToInterrupt", "prisato.ProcessActionImpl",
					"isDestroyedDueToInterrupt", false));

			descriptors.add(makePropertyDescriptor
				("destroyedDueToSignal", "destroyedDueToSignal", "prisato.ProcessActionImpl",
					"isDestroyedDueToSignal", false));

			descriptors.add(makePropertyDescriptor
				("destroyedDueToTimeout", "destroyedDueToTimeout", "prisato.ProcessActionImpl",
					"isDestroyedDueToTimeout", false));

			descriptors.add(makePropertyDescriptor
				("environment", "environment", "prisato.ProcessActionImpl",
					"getEnvironment", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.ProcessActionImpl",
					"getHiddenVariableNames", false));

			// Indexed forms of arguments, command properties and environment, listed beside their
			// plain forms.
			descriptors.add(makeIndexedPropertyDescriptor
				("indexedArguments", "indexedArguments", "prisato.ProcessActionImpl",
					"getIndexedArguments", false, null));

			descriptors.add(makeIndexedPropertyDescriptor
				("indexedCommandProperties", "indexedCommandProperties", "prisato.ProcessActionImpl",
					"getIndexedCommandProperties", false, null));

			descriptors.add(makeIndexedPropertyDescriptor
				("indexedEnvironment", "indexedEnvironment", "prisato.ProcessActionImpl",
					"getIndexedEnvironment", false, null));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.ProcessActionImpl", "getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("stderrFile", "stderrFile", "prisato.ProcessActionImpl", "getStderrFile", false));

			descriptors.add(makePropertyDescriptor
				("stdinFile", "stdinFile", "prisato.ProcessActionImpl", "getStdinFile", false));

			descriptors.add(makePropertyDescriptor
				("stdoutFile", "stdoutFile", "prisato.ProcessActionImpl", "getStdoutFile", false));

			descriptors.add(makePropertyDescriptor
				("workingDirectory", "workingDirectory", "prisato.ProcessActionImpl",
					"getWorkingDirectory", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Null only after a failure was printed; a null from the parent also ends here.
		return null;
	}
}
