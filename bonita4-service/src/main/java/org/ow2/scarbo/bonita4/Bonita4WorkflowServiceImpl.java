/*
 * Exposes the Bonita engine's process definitions, instances and tasks as the WAM model types: a
 * Project holds a definition UUID, a Process holds an instance UUID, and its Activity holds a task
 * UUID. Each public method gets the Bonita facades it needs from AccessorUtil, calls the engine,
 * and turns the results into model objects through toProject and toProcess. The methods that act
 * on a task first call taskOf, which reads the task's UUID from the Activity that a listing put on
 * the Process. So callers pass back Processes that came from listUserActivities. The query
 * overload of listUserActivities filters the full listing in memory.
 */
package org.ow2.scarbo.bonita4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jwt.wam.api.model.Activity;
import org.eclipse.jwt.wam.api.model.Process;
import org.eclipse.jwt.wam.api.model.Processes;
import org.eclipse.jwt.wam.api.model.Project;
import org.eclipse.jwt.wam.api.model.Projects;
import org.eclipse.jwt.wam.api.query.ProcessQuery;
import org.ow2.bonita.facade.QueryDefinitionAPI;
import org.ow2.bonita.facade.QueryRuntimeAPI;
import org.ow2.bonita.facade.RuntimeAPI;
import org.ow2.bonita.facade.def.majorElement.DataFieldDefinition;
import org.ow2.bonita.facade.def.majorElement.ProcessDefinition;
import org.ow2.bonita.facade.def.majorElement.ProcessDefinition.ProcessState;
import org.ow2.bonita.facade.runtime.ActivityState;
import org.ow2.bonita.facade.runtime.TaskInstance;
import org.ow2.bonita.facade.uuid.ActivityInstanceUUID;
import org.ow2.bonita.facade.uuid.ProcessDefinitionUUID;
import org.ow2.bonita.facade.uuid.ProcessInstanceUUID;
import org.ow2.bonita.util.AccessorUtil;

/**
 * The workflow operations on the embedded Bonita engine. Each one runs inside the JAAS login that
 * Bonita4WorkflowService opens for the given login (the engine's admin when it is empty).
 * Projects are process definitions, processes their instances and activities their tasks.
 */
public class Bonita4WorkflowServiceImpl {

	/** States of the tasks a user has to do */
	private static final List<ActivityState> OPEN_STATES = Arrays.asList(ActivityState.READY,
			ActivityState.EXECUTING, ActivityState.SUSPENDED);

	private BonitaHelper bonitaHelper;

	public void setBonitaHelper(BonitaHelper bonitaHelper) {
		this.bonitaHelper = bonitaHelper;
	}

	/**
	 * With startableOnly, only ENABLED definitions are listed, and otherwise every deployed
	 * definition is listed. returnProperties also copies each definition's data fields into the
	 * project.
	 */
	public Projects listProjects(boolean returnProperties, boolean startableOnly, String login) {
		QueryDefinitionAPI definitions = AccessorUtil.getQueryDefinitionAPI();
		Set<ProcessDefinition> found = startableOnly ? definitions.getProcesses(ProcessState.ENABLED)
				: definitions.getProcesses();
		Projects projects = new Projects();
		for (ProcessDefinition definition : found)
			projects.getProjects().add(toProject(definition, returnProperties));
		return projects;
	}

	public Project getProjectProperties(Project project, String login) throws Exception {
		// The project id must be a definition UUID string, such as the ids that listProjects
		// returns. Properties are always included here.
		return toProject(AccessorUtil.getQueryDefinitionAPI().getProcess(
				new ProcessDefinitionUUID(project.getId())), true);
	}

	/**
	 * The new instance's definition comes from the project id of the Process passed in. The result
	 * carries only the instance UUID and that same project, with no Activity set, so it cannot yet
	 * be used for task operations.
	 */
	public Process instanciateActivity(Process process, String login) throws Exception {
		ProcessInstanceUUID instance = AccessorUtil.getRuntimeAPI().instantiateProcess(
				new ProcessDefinitionUUID(process.getProject().getId()));
		Process result = new Process();
		result.setId(instance.getValue());
		result.setProject(process.getProject());
		return result;
	}

	public Processes listUserActivities(boolean returnProperties, boolean returnTerminated, String login)
			throws Exception {
		// A null or empty login is replaced by the admin login, so the engine is asked for the
		// admin's task list.
		String user = (login == null || login.length() == 0) ? BonitaHelper.ADMIN_LOGIN : login;
		// A mutable copy is needed because Arrays.asList gives a fixed-size list, where add would
		// throw. Adding to the copy also leaves the shared constant unchanged.
		List<ActivityState> states = new ArrayList<ActivityState>(OPEN_STATES);
		if (returnTerminated)
			states.add(ActivityState.FINISHED);
		QueryRuntimeAPI queryRuntime = AccessorUtil.getQueryRuntimeAPI();
		Processes processes = new Processes();
		// There is one engine query per state, so the results come grouped in state order: READY,
		// EXECUTING, SUSPENDED, then FINISHED if it was asked for.
		for (ActivityState state : states) {
			for (TaskInstance task : queryRuntime.getTaskList(user, state))
				processes.getProcesses().add(toProcess(task, returnProperties));
		}
		return processes;
	}

	/**
	 * A query field left null matches any value, and a set field must equal the value exactly. For
	 * example, a query with a processId and the activity name "check" returns nothing for a user
	 * whose open tasks don't include "check".
	 */
	public Processes listUserActivities(ProcessQuery processQuery, String login) throws Exception {
		Processes processes = new Processes();
		// Only open tasks are listed, with their variables, so every match carries properties and
		// none is FINISHED.
		for (Process process : listUserActivities(true, false, login).getProcesses()) {
			if (matches(processQuery.getProjectName(), process.getProject().getName())
					&& matches(processQuery.getProcessId(), process.getId())
					&& matches(processQuery.getActivityName(), process.getActivity().getName()))
				processes.getProcesses().add(process);
		}
		return processes;
	}

	public Activity getActionProperties(Process process, String login) throws Exception {
		// The task is re-read by its UUID with its variables, and only the Activity part of the
		// converted Process is returned.
		return toProcess(AccessorUtil.getQueryRuntimeAPI().getTask(taskOf(process)), true).getActivity();
	}

	public Activity setActionProperties(Process process, String login) throws Exception {
		RuntimeAPI runtime = AccessorUtil.getRuntimeAPI();
		// Each entry becomes a variable set on the task. Re-reading the task afterwards makes the
		// returned Activity show what the engine stored, rather than the input map.
		for (Map.Entry<String, Object> property : process.getActivity().getProperties().entrySet())
			runtime.setVariable(taskOf(process), property.getKey(), property.getValue());
		return getActionProperties(process, login);
	}

	public Process startAction(Process process, String login) throws Exception {
		// The task is re-read after the engine call, so the returned state is the new one, for
		// example READY before the call and EXECUTING after.
		AccessorUtil.getRuntimeAPI().startTask(taskOf(process), true);
		return toProcess(AccessorUtil.getQueryRuntimeAPI().getTask(taskOf(process)), false);
	}

	public Process terminateAction(Process process, String login) throws Exception {
		// The returned Process shows the task after finishing, for example with state FINISHED.
		AccessorUtil.getRuntimeAPI().finishTask(taskOf(process), true);
		return toProcess(AccessorUtil.getQueryRuntimeAPI().getTask(taskOf(process)), false);
	}

	/**
	 * Removes the instance, or only cancels it, which keeps it in the history.
	 */
	public Process deleteActivity(Process process, boolean deleteFromHistory, String login) throws Exception {
		// The process id must be an instance UUID string, as set by instanciateActivity or
		// toProcess.
		ProcessInstanceUUID instance = new ProcessInstanceUUID(process.getId());
		if (deleteFromHistory)
			AccessorUtil.getRuntimeAPI().deleteProcessInstance(instance);
		else
			AccessorUtil.getRuntimeAPI().cancelProcessInstance(instance);
		// The argument is returned unchanged and is not re-read from the engine.
		return process;
	}

	private ActivityInstanceUUID taskOf(Process process) {
		return new ActivityInstanceUUID(process.getActivity().getId());
	}

	private boolean matches(String wanted, String value) {
		// A null wanted value accepts anything, including a null value. Otherwise the comparison
		// is equals, which is case-sensitive.
		return wanted == null || wanted.equals(value);
	}

	private Project toProject(ProcessDefinition definition, boolean returnProperties) {
		Project project = new Project();
		project.setId(definition.getUUID().getValue());
		project.setName(definition.getName());
		project.setVersion(definition.getVersion());
		// enabled is true only for the ENABLED state.
		project.setEnabled(definition.getState() == ProcessState.ENABLED);
		if (returnProperties) {
			// The properties are the definition's initial values, not the values in any running
			// instance.
			for (DataFieldDefinition field : definition.getDataFields())
				project.getProperties().put(field.getName(), field.getInitialValue());
		}
		return project;
	}

	private Process toProcess(TaskInstance task, boolean returnProperties) throws Exception {
		Activity activity = new Activity();
		activity.setId(task.getUUID().getValue());
		activity.setName(task.getActivityName());
		// The state becomes the enum constant's name, for example "READY", which is what callers
		// compare against.
		activity.setState(task.getState().toString());
		if (returnProperties)
			activity.setProperties(AccessorUtil.getQueryRuntimeAPI().getVariables(task.getUUID()));
		Process process = new Process();
		process.setId(task.getProcessInstanceUUID().getValue());
		// Each task costs one definition lookup. The project is built without properties, even
		// when the task's properties were asked for.
		process.setProject(toProject(AccessorUtil.getQueryDefinitionAPI().getProcess(
				task.getProcessDefinitionUUID()), false));
		process.setActivity(activity);
		return process;
	}
}
