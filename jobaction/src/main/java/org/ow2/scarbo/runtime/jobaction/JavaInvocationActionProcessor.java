package org.ow2.scarbo.runtime.jobaction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jwt.runtime.taskengine.JobActionProcessor;
import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.JavaServiceProvider;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;

/**
 * <code>JobActionProcessor</code> children invoking an operation on a Java
 * object given by a <code>JavaServiceProvider</code>.
 */
public abstract class JavaInvocationActionProcessor extends JobActionProcessor {

	/**
	 * First part of the name of the properties naming the variables given as
	 * arguments of the operation
	 */
	public static final String INPUT_PROPERTY_NAME = "input";

	/** Name of the property naming the variable receiving the result */
	public static final String OUTPUT_PROPERTY_NAME = "output0";

	/** Provides the object whose operation is invoked */
	protected JavaServiceProvider javaServiceProvider;

	public JavaInvocationActionProcessor(ProcessModelService pms,
			ProcessStateService pss, JavaServiceProvider javaServiceProvider,
			DataMappingService dataMappingService) {
		super(pms, pss, dataMappingService);
		this.javaServiceProvider = javaServiceProvider;
	}

	/**
	 * @return the name of the model property holding the operation name
	 */
	public abstract String getOperationNameProperty();

	@Override
	public void process() throws Exception {
		Object service = javaServiceProvider.getService();
		// A missing operation property makes toString throw, so the whole action fails.
		String operation = processModelService.getCurrentModelPropertyValue(
				getOperationNameProperty()).toString();

		// Arguments are the values of the variables named by input0, input1, ...
		// until one of these properties is missing.
		List<Object> arguments = new ArrayList<Object>();
		try {
			// Any exception ends the list, including one from getVariableValue, so later inputs
			// are dropped silently.
			for (int i = 0;; i++) {
				String inputName = processModelService
						.getCurrentModelPropertyValue(INPUT_PROPERTY_NAME + i).toString();
				arguments.add(processStateService.getVariableValue(inputName));
			}
		} catch (Exception e) {
			// No more inputs
		}

		Method method = null;
		// Only the name and the argument count are compared. If several overloads fit, the last
		// one in getMethods order wins.
		for (Method candidate : service.getClass().getMethods()) {
			if (candidate.getName().equals(operation)
					&& candidate.getParameterTypes().length == arguments.size())
				method = candidate;
		}
		if (method == null)
			throw new NoSuchMethodException(service.getClass().getName() + "." + operation
					+ " with " + arguments.size() + " arguments");
		// Exceptions thrown by the operation arrive wrapped in InvocationTargetException.
		Object result = method.invoke(service, arguments.toArray());

		// The result is stored only when an output variable is named.
		String output;
		try {
			output = processModelService.getCurrentModelPropertyValue(OUTPUT_PROPERTY_NAME).toString();
		} catch (Exception e) {
			return;
		}
		// A void operation stores null.
		processStateService.setVariableValue(output, result);
	}
}
