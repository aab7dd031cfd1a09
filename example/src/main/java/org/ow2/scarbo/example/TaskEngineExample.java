/*
 * Example host: it does the workflow task engine's part (the engine itself is not rebuilt) for
 * one job action. Model properties and process variables come from properties files; the model
 * file's folder also serves the model's resources.
 */
package org.ow2.scarbo.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.jwt.runtime.taskengine.JobActionProcessor;
import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.NoSuchPropertyException;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;

public class TaskEngineExample {

	public static void main(String[] args) throws Exception {
		// Exit status 2 marks a usage error.
		if (args.length != 3) {
			System.err.println("Usage: TaskEngineExample <job action class> <model.properties> <variables.properties>");
			System.exit(2);
		}
		// A TreeMap makes the final printout sorted by variable name.
		Map<String, Object> variables = new TreeMap<String, Object>();
		// Values stay Strings, as read from the file.
		for (Map.Entry<Object, Object> e : load(new File(args[2])).entrySet())
			variables.put((String) e.getKey(), e.getValue());
		// The variables are printed even when the action did not run.
		if (!run(args[0], new File(args[1]), variables))
			System.out.println(args[0] + " is not applicable");
		for (Map.Entry<String, Object> e : variables.entrySet())
			System.out.println(e.getKey() + "=" + e.getValue());
	}

	/**
	 * Constructs the job action over the model file and the variables, then processes it when it
	 * is applicable; the variables are updated in place.
	 */
	public static boolean run(String jobActionClass, File modelFile, final Map<String, Object> variables)
			throws Exception {
		final Properties model = load(modelFile);
		// Made absolute first, so the parent is not null for a bare file name like
		// "model.properties".
		final File modelDir = modelFile.getAbsoluteFile().getParentFile();
		ProcessModelService pms = new ProcessModelService() {
			public Object getCurrentModelPropertyValue(String name) throws NoSuchPropertyException {
				// An absent name throws instead of returning null.
				if (!model.containsKey(name))
					throw new NoSuchPropertyException(name);
				return model.getProperty(name);
			}

			public InputStream getResource(String name) {
				try {
					// Resource names are resolved against the model file's folder. A missing file
					// gives null, not an exception.
					return new FileInputStream(new File(modelDir, name));
				} catch (FileNotFoundException e) {
					return null;
				}
			}
		};
		ProcessStateService pss = new ProcessStateService() {
			public Object getVariableValue(String name) {
				// Unlike a model property, an unknown variable throws IllegalArgumentException.
				if (!variables.containsKey(name))
					throw new IllegalArgumentException("No variable " + name);
				return variables.get(name);
			}

			public void setVariableValue(String name, Object value) {
				// New names are added too, which is how an action's outputs reach the map.
				variables.put(name, value);
			}
		};
		// The class needs a public constructor taking exactly these three types. Reflection
		// failures propagate to the caller.
		JobActionProcessor action = (JobActionProcessor) Class.forName(jobActionClass)
				.getConstructor(ProcessModelService.class, ProcessStateService.class, DataMappingService.class)
				.newInstance(pms, pss, new DataMappingService() {
				});
		// When not applicable, process is never called and the variables stay untouched.
		if (!action.isApplicable())
			return false;
		action.process();
		return true;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		// Closed in finally, even when load fails.
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
