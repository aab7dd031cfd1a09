/* Stand-in for the workflow task engine's API (not served by any registry): only the members this project calls. */
package org.eclipse.jwt.runtime.taskengine;

import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;

/** An action the task engine runs for a job: asked first whether it applies, then processed. */
public abstract class JobActionProcessor {

	protected ProcessModelService processModelService;
	protected ProcessStateService processStateService;
	protected DataMappingService dataMappingService;

	public JobActionProcessor(ProcessModelService processModelService,
			ProcessStateService processStateService, DataMappingService dataMappingService) {
		this.processModelService = processModelService;
		this.processStateService = processStateService;
		this.dataMappingService = dataMappingService;
	}

	public abstract boolean isApplicable();

	public abstract void process() throws Exception;
}
