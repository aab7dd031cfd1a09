/* Stand-in for the workflow access API (not served by any registry): only the members this project calls, as plain beans. */
package org.eclipse.jwt.wam.api.model;

import java.util.ArrayList;
import java.util.List;

/** A list of process instances. */
public class Processes {

	private List<Process> processes = new ArrayList<Process>();

	public List<Process> getProcesses() {
		return processes;
	}

	public void setProcesses(List<Process> processes) {
		this.processes = processes;
	}
}
