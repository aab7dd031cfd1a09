/*
 * Tests the workflow service end to end against the embedded engine, with each call made under a
 * named login. deploy runs once per class. It builds and deploys a definition as admin, stores its
 * UUID in the shared static project, and seeds the role mapper's database so that group resolution
 * finds mary and sam. The tests share that definition, but each starts its own instances through
 * start, which runs as john. They pick out their own tasks by instance id through task, so tasks
 * left by other tests don't disturb the assertions.
 */
package org.ow2.scarbo.bonita4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.jwt.wam.api.WorkflowServerException;
import org.eclipse.jwt.wam.api.model.Activity;
import org.eclipse.jwt.wam.api.model.Process;
import org.eclipse.jwt.wam.api.model.Processes;
import org.eclipse.jwt.wam.api.model.Project;
import org.eclipse.jwt.wam.api.query.ProcessQuery;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.bonita.facade.def.majorElement.ProcessDefinition;
import org.ow2.bonita.facade.exception.ProcessNotFoundException;
import org.ow2.bonita.identity.auth.BonitaPrincipal;
import org.ow2.bonita.util.AccessorUtil;
import org.ow2.bonita.util.BusinessArchiveFactory;
import org.ow2.bonita.util.ProcessBuilder;
import org.ow2.scarbo.bonita4.helpers.DbRoleMapper;
import org.ow2.scarbo.bonita4.helpers.DbRoleMapperException;

/** The workflow operations as a user, on a process with tasks for john, admin and roles "managers" and "clerks". */
public class Bonita4WorkflowServiceTest {

	private static Bonita4WorkflowService service;
	private static Project project = new Project();

	@BeforeClass
	public static void deploy() throws Exception {
		service = new Bonita4WorkflowService();
		// The current time as the version gives each run its own definition name and version pair.
		ProcessDefinition definition = ProcessBuilder.createProcess("scarbo_test", String.valueOf(System.currentTimeMillis()))
				.addStringData("order", "none")
				.addHuman("john").addHuman("admin")
				.addGroup("managers").addGroupResolver(DbRoleMapper.class.getName())
				.addGroup("clerks").addGroupResolver(DbRoleMapper.class.getName())
				.addHumanTask("review", "john").addHumanTask("approve", "admin").addHumanTask("check", "managers")
				.addHumanTask("file", "clerks")
				.done();
		// Deploying needs an engine login. The admin context is logged out in the finally block
		// even if the deploy throws.
		LoginContext lc = new BonitaHelper().newAdminLoginContext();
		lc.login();
		try {
			// The archive bundles DbRoleMapper and its exception class with the definition, which
			// names DbRoleMapper as the resolver for both groups.
			AccessorUtil.getManagementAPI().deploy(BusinessArchiveFactory.getBusinessArchive(definition, DbRoleMapper.class,
					DbRoleMapperException.class));
		} finally {
			lc.logout();
		}
		// The shared project carries only this id, which is all that the service methods read from
		// it.
		project.setId(definition.getUUID().getValue());

		// The role mapper's database: "managers" is mapped to group_reviewers, whose member is mary;
		// "clerks" reads group_clerks, whose member is sam
		Properties settings = new Properties();
		// The JDBC settings come from the same classpath resource file that sits beside
		// DbRoleMapper.
		settings.load(DbRoleMapper.class.getClassLoader().getResourceAsStream("scarbo_db_role_mapper.properties"));
		Connection connection = DriverManager.getConnection(settings.getProperty("scarbo.dbRoleMapper.jdbcUrl"),
				settings.getProperty("scarbo.dbRoleMapper.user"), settings.getProperty("scarbo.dbRoleMapper.password"));
		// Deleting each group's rows before inserting makes the seeding repeatable, so each group
		// ends with only the one member listed below.
		PreparedStatement delete = connection.prepareStatement("DELETE FROM GROUP_MEMBERS WHERE GROUP_NAME = ?");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO GROUP_MEMBERS VALUES (?, ?)");
		String[][] members = { { "group_reviewers", "mary" }, { "group_clerks", "sam" } };
		for (String[] member : members) {
			delete.setString(1, member[0]);
			delete.execute();
			insert.setString(1, member[0]);
			insert.setString(2, member[1]);
			insert.execute();
		}
		connection.close();
	}

	/**
	 * The returned Process has the new instance id and the project, but no activity.
	 */
	private static Process start() {
		Process process = new Process();
		process.setProject(project);
		return service.instanciateActivity(process, "john");
	}

	/**
	 * The exactly-one assertion both finds the task and checks that this login is offered it. An
	 * empty result means the user is not a candidate for that task.
	 */
	private static Process task(Process instance, String activity, String login) {
		ProcessQuery query = new ProcessQuery();
		query.setProcessId(instance.getId());
		query.setActivityName(activity);
		Processes found = service.listUserActivities(query, login);
		assertEquals(1, found.getProcesses().size());
		return found.getProcesses().get(0);
	}

	@Test
	public void listsProjectsWithTheirProperties() {
		boolean listed = false;
		// The flag is OR-ed over every listed project, so other deployed definitions don't affect
		// the result. It needs this definition to be startable and its "order" data field to be
		// present.
		for (Project p : service.listProjects(true, true, "john").getProjects())
			listed |= p.getId().equals(project.getId()) && "none".equals(p.getProperties().get("order"));
		assertTrue(listed);
		Project found = service.getProjectProperties(project, "john");
		assertEquals("scarbo_test", found.getName());
		assertEquals("none", found.getProperties().get("order"));
		Project unknown = new Project();
		// An id that no deployed definition has. The test expects the engine's
		// ProcessNotFoundException as the cause of the WorkflowServerException thrown by the
		// service.
		unknown.setId("no_such_process--1.0");
		try {
			service.getProjectProperties(unknown, "john");
			fail();
		} catch (WorkflowServerException e) {
			assertTrue(e.getCause() instanceof ProcessNotFoundException);
		}
	}

	@Test
	public void offersTasksToTheirCandidatesOnly() {
		Process instance = start();
		boolean listed = false;
		// The listing is not filtered, so the flag looks for this instance's "review" task among
		// all of john's open tasks.
		for (Process p : service.listUserActivities(false, false, "john").getProcesses())
			listed |= p.getId().equals(instance.getId()) && p.getActivity().getName().equals("review");
		assertTrue(listed);
		assertEquals("READY", task(instance, "review", "john").getActivity().getState());
		// The empty login runs as Bonita's admin; the role mapper's members get the role's task
		assertEquals("approve", task(instance, "approve", "").getActivity().getName());
		// mary gets "check" only through the managers group that the role mapper resolves, and sam
		// gets "file" through clerks.
		assertEquals("check", task(instance, "check", "mary").getActivity().getName());
		assertEquals("file", task(instance, "file", "sam").getActivity().getName());
		ProcessQuery query = new ProcessQuery();
		query.setProcessId(instance.getId());
		query.setActivityName("check");
		// john is not a candidate for the group task, so the filtered listing is empty.
		assertTrue(service.listUserActivities(query, "john").getProcesses().isEmpty());
	}

	@Test
	public void getsAndSetsTaskVariables() {
		// The task's Activity id is what getActionProperties and setActionProperties use to find
		// the task.
		Process task = task(start(), "review", "john");
		assertEquals("none", service.getActionProperties(task, "john").getProperties().get("order"));
		task.getActivity().setProperties(Collections.<String, Object>singletonMap("order", "42"));
		Activity updated = service.setActionProperties(task, "john");
		// Both the returned Activity and a fresh read show the new value, which shows the write
		// reached the engine.
		assertEquals("42", updated.getProperties().get("order"));
		assertEquals("42", service.getActionProperties(task, "john").getProperties().get("order"));
	}

	@Test
	public void startsAndTerminatesATask() {
		Process instance = start();
		Process task = task(instance, "review", "john");
		// The same task object is used for both calls, because its Activity id is not changed by
		// them.
		assertEquals("EXECUTING", service.startAction(task, "john").getActivity().getState());
		assertEquals("FINISHED", service.terminateAction(task, "john").getActivity().getState());
		boolean terminatedListed = false;
		// With returnTerminated set, the finished task is listed. Without it, the task must be
		// absent, as the loop below checks.
		for (Process p : service.listUserActivities(false, true, "john").getProcesses())
			terminatedListed |= p.getActivity().getId().equals(task.getActivity().getId());
		assertTrue(terminatedListed);
		for (Process p : service.listUserActivities(false, false, "john").getProcesses())
			assertFalse(p.getActivity().getId().equals(task.getActivity().getId()));
	}

	@Test
	public void cancelsOrDeletesAnInstance() {
		Process cancelled = task(start(), "review", "john");
		// Cancelling keeps the instance, so reading the task's variables afterwards must not
		// throw.
		service.deleteActivity(cancelled, false, "john");
		// Cancelled, the instance stays in history with its tasks' variables
		service.getActionProperties(cancelled, "john");
		Process deleted = task(start(), "review", "john");
		// Deleting removes the instance from the history as well, so the read must fail.
		service.deleteActivity(deleted, true, "john");
		try {
			service.getActionProperties(deleted, "john");
			fail();
		} catch (WorkflowServerException e) {
			// gone from history too
		}
	}

	@Test
	public void loginModuleGivesAndRemovesTheBonitaPrincipal() throws Exception {
		// A login adds a BonitaPrincipal with the given name to the subject, and logout removes
		// it. An empty name must fail to log in.
		LoginContext lc = new BonitaHelper().newLoginContext("john");
		lc.login();
		assertEquals("john", lc.getSubject().getPrincipals(BonitaPrincipal.class).iterator().next().getName());
		lc.logout();
		assertTrue(lc.getSubject().getPrincipals(BonitaPrincipal.class).isEmpty());
		try {
			new BonitaHelper().newLoginContext("").login();
			fail();
		} catch (LoginException e) {
			// an empty name can't log in
		}
	}
}
