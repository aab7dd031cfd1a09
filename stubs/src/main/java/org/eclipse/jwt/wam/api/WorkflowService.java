/* Stand-in for the workflow access API (not served by any registry): only the members this project calls, as plain beans. */
package org.eclipse.jwt.wam.api;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.eclipse.jwt.wam.api.model.Activity;
import org.eclipse.jwt.wam.api.model.Process;
import org.eclipse.jwt.wam.api.model.Processes;
import org.eclipse.jwt.wam.api.model.Project;
import org.eclipse.jwt.wam.api.model.Projects;
import org.eclipse.jwt.wam.api.query.ProcessQuery;

/** Projects are deployed process definitions, processes their instances, activities their tasks. */
@WebService
public interface WorkflowService {

	Projects listProjects(boolean returnProperties, boolean startableOnly, String login);

	Project getProjectProperties(Project project, String login) throws WorkflowServerException;

	Process instanciateActivity(Process process, String login);

	Processes listUserActivities(boolean returnProperties, boolean returnTerminated, String login);

	@WebMethod(operationName = "listUserActivitiesByQuery")
	Processes listUserActivities(ProcessQuery processQuery, String login);

	Activity getActionProperties(Process process, String login);

	Activity setActionProperties(Process process, String login);

	Process startAction(Process process, String login);

	Process terminateAction(Process process, String login) throws WorkflowServerException;

	Process deleteActivity(Process process, boolean deleteFromHistory, String login) throws WorkflowServerException;
}
