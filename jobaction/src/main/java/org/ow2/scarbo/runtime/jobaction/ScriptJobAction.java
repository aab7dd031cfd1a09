package org.ow2.scarbo.runtime.jobaction;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jwt.runtime.taskengine.JobActionProcessor;
import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;

/**
 * <code>JobActionProcessor</code> children taking care of evaluating or
 * running groovy scripts.
 */
public class ScriptJobAction extends JobActionProcessor {

	/** Name of the property corresponding to the script to run */
	public static final String TEXT_PROPERTY_NAME = "scriptText";

	/**
	 * First part of the name of the property corresponding to the input of the
	 * script to run
	 */
	public static final String INPUT_PROPERTY_NAME = "input";

	/**
	 * First part of the name of the property corresponding to the output of the
	 * script to run
	 */
	public static final String OUTPUT_PROPERTY_NAME = "output";

	public ScriptJobAction(ProcessModelService pms, ProcessStateService pss,
			DataMappingService dataMappingService) {
		super(pms, pss, dataMappingService);
	}

	/**
	 * Applicable whenever the "scriptText" property can be looked up.
	 */
	@Override
	public boolean isApplicable() {
		try {
			processModelService
					.getCurrentModelPropertyValue(TEXT_PROPERTY_NAME);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void process() throws Exception {
		// Get the script text
		Object script = processModelService
				.getCurrentModelPropertyValue(TEXT_PROPERTY_NAME);
		// A null or blank script evaluates nothing and leaves all outputs unchanged.
		if (script == null || script.toString().trim().length() == 0)
			return;

		// Get the inputs and outputs
		Map<String, Object> inputs = getVariables(INPUT_PROPERTY_NAME);
		// Outputs are bound with their current values, so the script can read them before
		// assigning.
		Map<String, Object> outputs = getVariables(OUTPUT_PROPERTY_NAME);

		// Construct the binding
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("processState", processStateService);
		variables.put("processModel", processModelService);
		variables.put("dataMapping", dataMappingService);
		// Later puts win. An input or output named processState, processModel or dataMapping hides
		// that service, and an output hides an input with the same name.
		variables.putAll(inputs);
		variables.putAll(outputs);
		Binding binding = new Binding(variables);

		// Construct the shell and evaluate the script
		// The classloader of the groovy classes
		ClassLoader scriptClassLoader = this.getClass().getClassLoader();
		// Scripts resolve classes through this class's loader.
		GroovyShell shell = new GroovyShell(scriptClassLoader, binding);
		shell.evaluate(script.toString());

		// Update the jwt model data
		for (Map.Entry<String, Object> data : outputs.entrySet()) {
			String dataName = data.getKey();
			// Reads the binding, where top-level assignments without a declaration end up. For
			// example, "x = 5" yields Integer 5, which is stored as 5L.
			Object dataValue = shell.getVariable(dataName);
			if (dataValue instanceof Integer) // Integer values are stored as Long
				dataValue = new Long(((Integer) dataValue).longValue());
			processStateService.setVariableValue(dataName, dataValue);
		}
	}

	/**
	 * Return a map of variables.
	 * 
	 * @param propertyName
	 *            the name of the property in the workflow. This method search
	 *            for propertyName0, propertyName1, ...
	 * @return a map of name, value pairs
	 */
	private Map<String, Object> getVariables(String propertyName) {
		// Reads prefix0, prefix1, ... and stops at the first index whose lookup throws. With
		// input0 and input2 only, just input0 is read. A null property value or a failing variable
		// lookup also ends the scan. A repeated name keeps the last value.
		Map<String, Object> variables = new HashMap<String, Object>();

		// Search for the numbered property names, until one is missing
		try {
			for (int i = 0;; i++) {
				// Get the name and the value
				String inputName = processModelService
						.getCurrentModelPropertyValue(
								propertyName + i).toString();
				Object inputValue = processStateService
						.getVariableValue(inputName);
				variables.put(inputName, inputValue);
			}
		} catch (Exception e) {
			// No more properties
		}

		return variables;
	}
}
